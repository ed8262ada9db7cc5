/*
 * Works out an operating system from a user-agent or os.name string by matching lowercase
 * substrings. The JVM's own system is parsed once in the static block, and the static is* queries
 * compare against that result. getDisplayName looks up a localized label under the key "os." plus
 * the lowercase constant name.
 */
package com.inet.lib.core;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.http.utils.Browser;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public enum OS
{
    Windows, Linux, Mac, Solaris, Android, iPhone, iPad, Unknown;

    private static OS currentOS;

    private static I18nMessages messages;

    static
    {
        currentOS = parseOS( System.getProperty( "os.name" ) );
        messages = new I18nMessages( "com.inet.http.i18n.Http", Browser.class );
    }


    public String getDisplayName()
    {
        // For example, iPhone looks up the key "os.iphone".
        return messages.getMsg( "os." + name().toLowerCase() );
    }


    /**
     * The order of the checks matters. "android" is tested before "linux" because Android user
     * agents also contain "Linux". "iphone" and "ipad" are tested before "mac" because they
     * contain "Mac OS X". For example, "Linux; Android 10" yields Android.
     */
    @Nonnull
    public static OS parseOS( @Nullable String userAgent )
    {
        if( userAgent == null )
        {
            return Unknown;
        }
        userAgent = userAgent.toLowerCase();

        if( userAgent.contains( "windows" ) )
        {
            return Windows;
        }
        if( userAgent.contains( "android" ) )
        {
            return Android;
        }
        if( userAgent.contains( "linux" ) )
        {
            return Linux;
        }
        if( userAgent.contains( "sunos" ) || userAgent.contains( "solaris" ) )
        {
            return Solaris;
        }
        if( userAgent.contains( "iphone" ) )
        {
            return iPhone;
        }
        if( userAgent.contains( "ipad" ) )
        {
            return iPad;
        }
        if( userAgent.contains("mac")  )
        {
            return Mac;
        }
        return Unknown;
    }


    public static final boolean isMac()
    {
        return currentOS == Mac;
    }


    public static final boolean isUnix()
    {
        return isSolaris() || isLinux();
    }


    public static final boolean isSolaris()
    {
        return currentOS == Solaris;
    }


    public static final boolean isLinux()
    {
        // Android counts as Linux here, so isUnix is also true on Android.
        return currentOS == Linux || currentOS == Android;
    }


    public static final boolean isWindows()
    {
        return currentOS == Windows;
    }
}
