/*
 * Registers a "guest" authentication that contributes only a login-page button. It creates no
 * login processor itself and stores no settings. Its description carries a guest icon, a fixed
 * color and a name translated for the current thread's locale.
 */
package com.inet.permissions;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.config.Configuration;
import com.inet.config.structure.core.CoreSecurityStructureProvider;
import com.inet.http.servlet.ClientLocale;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Creates an authentication for anonymous users. It adds a guest button to the login page, when enabled.
 *
 */
public class AnonymousAuthenticationProvider implements AuthenticationProvider
{

  @Nonnull
  @Override
  public String name()
  {
    return "guest";
  }

  @Override
  public int getPriority()
  {
    return 655;
  }

  /**
   * Creates no login processor for anonymous access.
   *
   * @param configuration of the authentication service.
   * @return null
   */
  @Override
  public LoginProcessor create( AuthenticationDescription configuration )
  {
    // Both factory methods return null; AnonymousServlet installs an AnonymousLoginProcessor
    // itself when it serves a guest request.
    return null;
  }

  @Nullable
  @Override
  public LoginProcessor createLoginProcessor( AuthenticationDescription configuration, @Nullable String authType,
                                              HttpServletRequest request, boolean security )
  {
    return null;
  }

  @Nonnull
  @Override
  public String getDisplayName( @Nullable HashMap<String, String> settings )
  {
    return CoreSecurityStructureProvider.INSTANCE.translate( ClientLocale.getThreadLocale(), "guest.account" );
  }

  @Nullable
  @Override
  public AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings, boolean isSecurity,
                                                                 boolean consumer )
  {
    // The caller's settings map is filled in place and then passed on as the description's
    // settings, so the icon and color entries stay visible to the caller.
    settings.put( "icon",
                  getClass().getResource( "/com/inet/permissions/guest.png" ).toString() );
    settings.put( "color", "#a4a6ad" );
    return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.No );
  }

  @Nonnull
  @Override
  public Map<String, String> applySettings( Map<String, String> settings, Configuration configuration )
  {
    // Nothing from the given settings is applied or returned.
    return Collections.emptyMap();
  }

}
