package com.inet.plugin;

import com.inet.annotations.InternalApi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to define the information for a plugin, see {@link ServerPlugin}.<br>
 * <u>Example: (this example would be named: {@code sample-1.2.3.jar})</u>
 *
 * <pre>
 * <code>
 * &#064;PluginInfo( id = "sample", group = "example", version = "1.2.3", description = "This is a simple sample plugin.", flags = "tests" )
 * public class SampleServerPlugin implements ServerPlugin {
 *
 * }
 * </code>
 * </pre>
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@InternalApi
public @interface PluginInfo {

    /**
     * Get the unique id for this plugin.</br>
     * <b>This id must match with the first name part of the plugin JAR.</b>
     */
    String id();

    /**
     * Mandatory dependencies (IDs and optional versions, separated by ';').
     */
    String dependencies() default "";

    /**
     * Optional dependencies (IDs and optional versions, separated by ';').
     */
    String optionalDependencies() default "";

    /**
     * Plugin need to be initialized after this plugin (IDs, separated by ';').<br>
     * Depending plugins have to be a mandatory dependency of the plugin.
     */
    String initAfter() default "";

    /**
     * Prefix of external packages where this plugin can load classes from and
     * where a different classloader than for plugins is used. (Used for 3rd party libraries)
     * (prefixes, separated by " ", ";" or ",").
     */
    String external() default "";

    /**
     * Prefix of packages that are only connected with the plugin.
     * Classes of the application will not be loaded from this packages as these classes
     * do not belong to the plugin and must not be unloaded with the plugin.
     * (prefixes, separated by " ", ";" or ",").
     */
    String internal() default "";

    /**
     * Prefix of packages of the application.
     * (prefixes, separated by " ", ";" or ",").
     */
    String packages() default "";

    /**
     * Get the version of this plugin. Format should be like <i>1.13.24.1</i>.<br>
     * From the left to the right each part is getting more unimportant.<br>
     *
     * @return the version of this plugin.
     */
    String version();

    /**
     * Get the description of the plugin and what their intend is for.<br>
     * The description must be in english.
     *
     * @return the description
     */
    String description() default "";

    /**
     * Get the description of the plugin and what their intend is for.<br>
     * The description must be in german.
     *
     * @return the description
     */
    String description_de() default "";

    /**
     * A set of flags, see PluginLoader for supported values.
     *
     * @return the list of flags, separated by ';'
     */
    String flags() default "";

    /**
     * Get the group of this plugin. The group represents the creator of this plugin.
     *
     * @return The group of this plugin.
     */
    String group();

    /**
     * Get the icon of the plugin.
     *
     * @return the icon name
     */
    String icon() default "";

    /**
     * Set permissions to defined custom permission. This can be the own id or a id of an
     * other plugin, like "custom1;inetcore".
     *
     * @return the permissions supported of this plugin
     */
    String permissions() default "";
}
