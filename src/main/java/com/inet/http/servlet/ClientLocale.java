/*
 * Keeps one locale per request thread. It is taken from the "locale" parameter, the session, or
 * the browser's preferences, and read back with the JVM default as fallback.
 */
package com.inet.http.servlet;

import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogID;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A utility to provide the locale for each request thread.
 */
public class ClientLocale {

  private static final ThreadLocal<Locale> threadLocale = new ThreadLocal<>();

  /**
   * A non-empty "locale" parameter wins and is stored in the session under RemoteGuiLocale,
   * creating a session if needed, so later requests without the parameter reuse it. Otherwise the
   * session value is used, and failing that the request's preferred locale.
   */
  public static void setThreadLocale( HttpServletRequest req ) {
    LogID.reset();

    String localeParam = req.getParameter( "locale" );
    Locale l = null;
    HttpSession s = req.getSession( false );
    if( localeParam != null && localeParam.length() != 0 ) {
      l = LocaleUtils.valueOf( localeParam );
      if( s == null ) {
        s = req.getSession( true );
      }
      s.setAttribute( "RemoteGuiLocale", l );
    } else {
      if( s != null ) {
        l = (Locale)s.getAttribute( "RemoteGuiLocale" );
      }
      if( l == null ) {
        l = req.getLocale();
        // For example, preferences "de", "de-AT" turn plain "de" into de_AT. The first later entry
        // with the same language and a country is taken; if there is none, the plain language
        // stays.
        if( StringFunctions.isEmpty( l.getCountry() ) ) { // try to find a better preference other than plain language
          Enumeration<Locale> locales = req.getLocales();
          while( locales.hasMoreElements() ) {
            Locale next = locales.nextElement();
            if( Objects.equals( l.getLanguage(), next.getLanguage() ) && !StringFunctions.isEmpty( next.getCountry() ) ) {
              l = next;
              break;
            }
          }
        }
      }
    }

    threadLocale.set( l );
  }

  public static void setThreadLocale( @Nullable Locale locale ) {
    threadLocale.set( locale );
  }

  public static @Nonnull Locale getThreadLocale() {
    Locale result = threadLocale.get();
    // Never returns null, even on threads where no locale was set or null was set explicitly.
    return result == null ? Locale.getDefault() : result;
  }

}
