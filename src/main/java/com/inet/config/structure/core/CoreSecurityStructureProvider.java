package com.inet.config.structure.core;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Provides the structure of the security settings of the core.
 */
@InternalApi
public class CoreSecurityStructureProvider {

    /**
     * The instance of the provider.
     */
    public static final CoreSecurityStructureProvider INSTANCE = new CoreSecurityStructureProvider();

    /**
     * One bundle, loaded with this class, serves every locale; translate only looks keys up in it
     * and adds none.
     */
    private static final I18nMessages MSG = new I18nMessages( "com.inet.config.structure.core.i18n.SecurityStructure", CoreSecurityStructureProvider.class );

    /**
     * Translate a key of the security settings.
     *
     * @param locale the locale of the translation
     * @param key the key
     * @return the translation
     */
    @Nonnull
    public String translate( Locale locale, @Nonnull String key ) {
        // The locale is handed on as given; this method does not check it.
        return MSG.getMsg( locale, key );
    }
}
