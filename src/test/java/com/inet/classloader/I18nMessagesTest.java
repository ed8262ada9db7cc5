/*
 * Checks that I18nMessages formats keys from the com.inet.classloader.i18n.Test bundle. The locale
 * comes either from an argument or, when none is passed, from the thread locale set through
 * ClientLocale. The second test covers the fallbacks: the default locale when the bundle has no
 * translation, and the key itself when the key or the whole bundle is missing.
 */
package com.inet.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.inet.http.servlet.ClientLocale;

/**
 * Translated messages from a resource bundle.
 */
public class I18nMessagesTest {

    /**
     * Shared by both tests; the class argument is passed along with the bundle base name.
     */
    private static final I18nMessages MSG = new I18nMessages( "com.inet.classloader.i18n.Test", I18nMessagesTest.class );

    @Test
    public void messageOfTheLocaleWithArguments() {
        // With arguments, the placeholders {0} and {1} are replaced, giving "Anna" and "3".
        assertEquals( "Hallo Anna, du hast 3 neue Nachrichten.", MSG.getMsg( Locale.GERMANY, "greeting", "Anna", 3 ) );
        ClientLocale.setThreadLocale( Locale.GERMAN );
        try {
            // Without a locale argument the thread locale set just above is used, and without
            // arguments the placeholders stay as they are.
            assertEquals( "Hallo {0}, du hast {1} neue Nachrichten.", MSG.getMsg( "greeting" ) );
        } finally {
            // Resetting the thread locale keeps it from reaching later tests that run on the same
            // thread.
            ClientLocale.setThreadLocale( (Locale)null );
        }
    }

    @Test
    public void fallbacksForMissingLocaleKeyAndBundle() {
        Locale defaultLocale = Locale.getDefault();
        // Fixes the default locale so the fallback for JAPAN is English on any machine; the
        // finally block puts the old one back.
        Locale.setDefault( Locale.ENGLISH );
        try {
            // JAPAN has no translation, so the English text is used, and 1200 is formatted with an
            // English grouping separator as "1,200".
            assertEquals( "Hello Anna, you have 1,200 new messages.", MSG.getMsg( Locale.JAPAN, "greeting", "Anna", 1200 ) );
            assertEquals( "It's plain", MSG.getMsg( Locale.JAPAN, "plain" ) );
            // A key that is missing answers with the key itself, and the argument is ignored.
            assertEquals( "missing", MSG.getMsg( Locale.GERMAN, "missing", "Anna" ) );
            // A bundle that does not exist answers with the key too, rather than failing.
            assertEquals( "eventlog.UserLogin", new I18nMessages( "com.inet.none.i18n.None", I18nMessagesTest.class ).getMsg( Locale.ENGLISH, "eventlog.UserLogin" ) );
        } finally {
            Locale.setDefault( defaultLocale );
        }
    }
}
