package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;

/**
 * Describes a plugin
 */
@InternalApi
public class ServerPluginDescription {

    private final Properties properties;

    private final ResourceFile location;

    private final String pluginId;

    private final float version;

    private volatile ClassLoader classLoader;

    /**
     * Never null! Use empty list instead!
     */
    private List<String> dependencyIds;

    /**
     * Never null! Use empty list instead!
     */
    private List<String> optionalDependencyIds;

    /**
     * Never null! Use empty list instead!
     */
    private List<String> preInitIds;

    /**
     * Never null! Use empty list instead!
     */
    private final List<String> flags;

    /**
     * Never null! Empty if not set.
     */
    private final String group;

    /**
     * Never null! Use empty list instead!
     */
    private final List<String> permissions;

    /**
     * Allowed packages in regular expression, which can be loaded from the other ClassLoader or ServerPlugins
     */
    private String[] packages;

    private ServerPlugin serverPlugin;

    private final File tempDir;

    /**
     * Created a new instance
     *
     * @param props the plugin properties
     * @param location the plugin location
     * @param tempDir a temp directory
     * @throws ClassNotFoundException if there is something wrong in the properties
     */
    public ServerPluginDescription( Properties props, ResourceFile location, File tempDir ) throws ClassNotFoundException {
        this( props, location, tempDir, null );
    }

    /**
     * Created a new instance
     *
     * @param props the plugin properties
     * @param location the plugin location
     * @param tempDir a temp directory
     * @param cl classloader if the plugin is already loaded
     * @throws ClassNotFoundException if there is something wrong in the properties
     */
    private ServerPluginDescription( Properties props, ResourceFile location, File tempDir, ClassLoader cl )
            throws ClassNotFoundException {
        this.properties = props;
        this.location = location;
        this.tempDir = tempDir;
        // The entry point is checked before the id, so a description without either reports the
        // missing entry point first.
        if( props.getProperty( "entrypoint" ) == null ) {
            throw new ClassNotFoundException("no entry point class specified");
        }
        pluginId = props.getProperty("id");
        if (pluginId == null) {
            throw new IllegalArgumentException("no id property!");
        }
        float v;
        // A missing or malformed version falls back to 0 rather than failing; getVersionString
        // still returns the raw text or null.
        try {
            v = Float.parseFloat( props.getProperty("version") );
        } catch( Throwable throwable ) {
            v = 0f;
        }
        this.version = v;
        this.dependencyIds = readList(props, "dependencies");
        this.optionalDependencyIds = readList(props, "optionalDependencies");
        this.preInitIds = readList(props, "initAfter");
        this.flags = readList(props, "flags");
        this.group = props.getProperty("group", "");
        this.permissions = readList(props, "permissions");
        String pkgs = props.getProperty("packages", "");
        if (pkgs.trim().length() > 0) {
            // Left null when the property is blank, so getPackages can return null.
            this.packages = pkgs.split("\\s*;\\s*");
        }
        // Only the create path passes a loader; descriptions read from properties build their
        // loader lazily in getClassLoader.
        if (cl != null) {
            this.classLoader = cl;
            String internal = props.getProperty("internal");
            if (internal != null && !internal.isEmpty()) {
                if (location != null) {
                    DependencyClassLoader dependencyClassLoader = createDependencyClassLoader();
                    for (URL url : dependencyClassLoader.getURLs() ) {
                        // do not inject the JARs of the ServerPlugin itself
                        if (!url.getPath().contains('/'+pluginId+"server")) {
                            try {
                                // The URLs are pushed into the existing loader by reflection on
                                // the protected addURL; this only takes effect when the loader is
                                // a URLClassLoader, and any failure is logged per URL instead of
                                // aborting construction.
                                Method addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                                addURLMethod.setAccessible(true);

                                addURLMethod.invoke(cl, url);
                                LogManager.getConfigLogger().debug("jar injected: "+url);
                            } catch (Throwable e) {
                                /* logging allowed */
                                LogManager.getConfigLogger().error(e);
                            }
                        }
                    }
                }
            }
        }
    }

    @Nonnull
    private static List<String> readList(Properties properties, String key) {
        String string = properties.getProperty(key, "");
        if (string.length() > 0) {
            String[] split = string.split("\\s*;\\s*");
            // only use the id of the plugin. So split again.
            for (int i = 0; i < split.length; i++) {
                // Entries may carry extra data after a comma; only the part before the first comma
                // is kept, e.g. "a, 1.2; b" gives [a, b].
                split[i] = split[i].split("\\s*,\\s*")[0];
            }
            // The returned list has a fixed size; callers cannot add or remove ids.
            return Arrays.asList(split);
        } else {
            return Arrays.asList(new String[0]);
        }
    }

    /**
     * Create a description from an instance for internal ServerPlugins. But this can be also used for registered plugin
     * to preload the classpath configuration.
     *
     * @param serverPlugin the instance of the ServerPlugin
     * @param plugincl class loader for this plugin
     * @return the description based on the annotation information
     * @throws Exception from invoke PlugInfo
     */
    public static ServerPluginDescription create(ServerPlugin serverPlugin, ClassLoader plugincl) throws Exception {
        return create(serverPlugin, null, null, plugincl);
    }

    public static ServerPluginDescription create(ServerPlugin serverPlugin, ResourceFile location, File tempDir, ClassLoader plugincl) throws Exception {
        Properties p = new Properties();
        Class<?> clazz = serverPlugin.getClass();
        // Every non-null annotation member becomes a property under its method name, so annotation
        // members map directly onto the keys read by the constructor.
        PluginInfo pluginInfo = clazz.getAnnotation(PluginInfo.class);
        if (pluginInfo == null) {
            throw new IllegalStateException("The Class '" + clazz + "' has no PluginInfo annoation!");
        }
        for (Method me : PluginInfo.class.getDeclaredMethods()) {
            Object val = me.invoke(pluginInfo);
            if (val != null) {
                p.put(me.getName(), val);
            }

        }
        p.put("entrypoint", clazz.getName());
        // Without an explicit loader the plugin class's own loader is used and receives the
        // injected internal jars.
        if (plugincl == null) {
            plugincl = clazz.getClassLoader();
        }

        ServerPluginDescription desc = new ServerPluginDescription(p, location, tempDir, plugincl);
        desc.serverPlugin = serverPlugin;
        return desc;
    }

    @Nonnull
    List<URL> getClassPathUrls() throws IOException {
        ArrayList<URL> urls = new ArrayList<>();
        ArrayList<String> jarNames = new ArrayList<>();
        ArrayList<String> additionalJars = new ArrayList<>();
        // A system property named "<id>.classpath" replaces the archive's own jars; entries are
        // ';' separated and each is turned into a file URL, with a trailing '/' added to anything
        // not ending in ".jar" so it is treated as a directory.
        String classpath = System.getProperty(pluginId + ".classpath");
        if (classpath != null) {
            classpath = classpath.replace('\\', '/');
            StringTokenizer st = new StringTokenizer(classpath, ";");
            while (st.hasMoreElements()) {
                String path = st.nextToken();
                if (!path.startsWith("file:")) {
                    path = "file:" + path;
                }
                if (!path.endsWith("/") && !path.endsWith(".jar")) {
                    path = path + '/';
                }
                urls.add(new URL(path));
            }
            // Placeholder that fills the first slot, which addArchiveJars never extracts, so only
            // "internal" jars are taken from the archive when the classpath comes from this system
            // property.
            jarNames.add("    "); // skip archive content
        } else {
            // The first slot is left in the list until the end and never extracted; "server.jar"
            // and the internal jars are the entries actually copied out.
            jarNames.add(pluginId + ".jar");
            jarNames.add("server.jar");
        }
        String internal = properties.getProperty("internal");
        if (internal != null) {
            String[] internalJars = internal.split(";");
            for (String jar : internalJars) {
                jar = jar.trim();
                if (!jar.isEmpty()) {
                    jarNames.add(jar);
                    additionalJars.add(jar);
                }
            }
        }
        addArchiveJars(jarNames, urls);
        String external = properties.getProperty("external");
        Logger configLogger = LogManager.getConfigLogger();
        if (external != null) {
            String[] externalJars = external.split(";");
            for (String jar : externalJars) {
                jar = jar.trim();
                if (!jar.isEmpty()) {
                    File jarFile = new File(jar);
                    if (!jarFile.exists()) {
                        configLogger.error("warning: external jar file could not be found: " +  jar + " for plugin " + pluginId);
                    } else {
                        urls.add(jarFile.toURI().toURL());
                        additionalJars.add(jarFile.getName());
                    }
                }
            }
        }
        if (configLogger.isDebug() && additionalJars.size() > 0) {
            configLogger.debug("  Additional Jars for '" + pluginId + "': "
                    + Arrays.toString(additionalJars.toArray(new String[0])));
        }
        return urls;
    }

    /**
     * Returns a classloader containing all resources specified in the "internal" property.
     *
     * @return classloader
     * @throws ClassNotFoundException if an error occur during the classloader instantiation.
     */
    protected DependencyClassLoader createDependencyClassLoader() throws ClassNotFoundException {
        try {

            List<URL> urlList = getClassPathUrls();
            // add the translations for this plugin
            URL translationURL = ServerPluginManager.getInstance().getTranslationsDir().createChild(pluginId + ".translation.zip").getURL();
            // Translations go first so they are found ahead of any same-named resource in the
            // plugin jars.
            urlList.add( 0, translationURL );
            URL[] urls =
                    urlList.toArray( new URL[urlList.size()] );

            DependencyClassLoader descriptorClassLoader = new DependencyClassLoader(urls, pluginId);
            ClassLoader mainClassLoader = this.getClass().getClassLoader();
            // A class loaded by the bootstrap loader reports null here, so the system loader
            // stands in.
            if (mainClassLoader == null) {
                mainClassLoader = ClassLoader.getSystemClassLoader();
            }
            // add all common packages
            descriptorClassLoader.addClassLoader("com.inet.report.config.structure.model", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.annotations", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.authentication", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.classloader", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.cache", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.config", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.error", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.http", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.id", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.plugin", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.logging", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.persistence", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.permissions", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.shared", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.lib", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.mail", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.mdns", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.file", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.search", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.theme", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.thread", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.usersandgroups", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.notification", mainClassLoader);
            // This debug property opens every "com" package of the main loader to the plugin.
            if( System.getProperty("DEBUG_LOCAL_CLASSPATH") != null ) {
                descriptorClassLoader.addClassLoader("com", mainClassLoader);
            }
            descriptorClassLoader.addClassLoader("com.inet.html", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.inet.editor", mainClassLoader);
            descriptorClassLoader.addClassLoader("javax.servlet", mainClassLoader);
            descriptorClassLoader.addClassLoader("javax.websocket", mainClassLoader);

            descriptorClassLoader.addClassLoader("org.apache.commons.logging", mainClassLoader);
            descriptorClassLoader.addClassLoader("org.apache.log4j", mainClassLoader);
            descriptorClassLoader.addClassLoader("org.slf4j", mainClassLoader);
            descriptorClassLoader.addClassLoader("org.slf4j.spi", mainClassLoader);
            descriptorClassLoader.addClassLoader("net.sourceforge.cobertura", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.vladium", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.vladium.emma.rt", mainClassLoader);
            descriptorClassLoader.addClassLoader("com.vladium.emma", mainClassLoader);

            // mail support
            descriptorClassLoader.addClassLoader("com.sun.mail", mainClassLoader);
            descriptorClassLoader.addClassLoader("javax.mail", mainClassLoader);

            if (flags.contains("rootAccess")) {
                // give access to all packages of the main class loader
                descriptorClassLoader.addClassLoader("", mainClassLoader);
            }
            return descriptorClassLoader;
        } catch (IOException e) {
            throw new ClassNotFoundException("Classloader couldn't be created", e);
        }
    }

    /**
     * Add all Archive-JARs to the urls but copy it in an internal location, to prevent locking of the file.
     *
     * @param jars names of the jar files which must be added.
     * @param urls all URLs to find this plugins classes
     * @throws IOException if there is a problem with the archive
     */
    private void addArchiveJars(ArrayList<String> jars, ArrayList<URL> urls) throws IOException {
        try (ArchiveFile af = location.createArchiveFile()) {
            // The loop stops at one name left, not zero: the first entry in jarNames is never
            // matched on purpose. Without a classpath override it is "<id>.jar", whose archive
            // entry is not extracted; with the override it is a placeholder of spaces, so only
            // internal jars are searched. An entry may match only once since it is removed from
            // the list.
            while (jars.size() > 1) {
                ZipEntry nextEntry = af.getNextEntry();
                if (nextEntry == null) {
                    // Reaching the end of the archive with names still pending means a declared
                    // jar is absent; the message lists every name still pending, including the
                    // first one.
                    throw new IOException("no " + jars + " in " + location.getPath());
                }
                if (jars.remove(nextEntry.getName())) {
                    urls.add(extractEntry(af, nextEntry));
                }
            }
        }
    }

    /**
     * Extract the ZIP entry to a temporary file.
     *
     * @param af ArchiveFile with Download support
     * @param entry of JAR file
     * @return URL of the new temporary file
     * @throws IOException an error with the archive
     */
    private URL extractEntry(ArchiveFile af, ZipEntry entry) throws IOException {
        String name = entry.getName();
        String tempName = name;
        if (name.toLowerCase().endsWith(".jar")) {
            tempName = name.substring(0, name.length() - 4);
        }
        File dir = tempDir != null ? tempDir : new File(System.getProperty("java.io.tmpdir"));

        // The name carries the entry time and size, so a changed entry gets a new file while an
        // unchanged one is reused; e.g. "server.jar" of 1000 bytes becomes
        // "server-<time>-1000.jar".
        File tmpfile = new File(dir, tempName + '-' + entry.getTime() + '-' + entry.getSize() + ".jar");
        // A file of the right name but wrong length is taken as a partial copy and written again.
        if (!tmpfile.exists() || tmpfile.length() != entry.getSize()) {
            // the file must be reloaded
            try (InputStream in = af.getInputStream(entry);
                 OutputStream out = new FastBufferedOutputStream(new FileOutputStream(tmpfile), 32768)) {
                IOFunctions.copyData(in, out);
            }
        } else {
            // update the timestamp
            tmpfile.setLastModified(System.currentTimeMillis());
        }
        // hold a shared lock on the temp file while it is in use
        new RandomAccessFile(tmpfile, "rw").getChannel().lock(0, 0, true);
        return tmpfile.toURI().toURL();
    }

    public String getId() {
        return pluginId;
    }

    float getVersion() {
        return version;
    }

    protected void loadServerPlugin() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalStateException {
        if (this.serverPlugin == null) {
            String entrypoint = properties.getProperty("entrypoint");
            Object sep = getClassLoader().loadClass(entrypoint).newInstance();
            // check the @PluginInfo annotation if available
            PluginInfo info = sep.getClass().getAnnotation(PluginInfo.class);
            // The version check only runs in debug builds and only when the class carries the
            // annotation.
            if (DebugUtils.DEBUG && info != null && !Objects.equals(getVersionString(), info.version())) {
                throw new IllegalStateException("Plugin declaration '" + info.id() + "' version (" + getVersionString()
                        + ") is different to its implemented version (" + info.version() + ")");
            }
            this.serverPlugin = (ServerPlugin)sep;
        }
    }

    /**
     * @return the server plugin or null if not loaded
     */
    public ServerPlugin getServerPlugin() {
        return serverPlugin;
    }

    /**
     * @return id's of mandatory required plugins, never <code>null</code>.
     */
    public List<String> getDependencyIds() {
        return dependencyIds;
    }

    /**
     * @return id's of optional required plugins, never <code>null</code>.
     */
    public List<String> getOptionalDependencyIds() {
        return optionalDependencyIds;
    }

    /**
     * @return id's of plugins, that should be initialized before this plugin, never <code>null</code>.
     */
    public List<String> getPreInitIds() {
        return preInitIds;
    }

    /**
     * @return the flags for this plugin
     */
    @Nonnull
    public List<String> getFlags() {
        return flags;
    }

    /**
     * Returns the unique identifier for the group of this plugin.
     *
     * @return a string representing the plugin group, never {@code null}.
     * @see PluginInfo#group()
     */
    @Nonnull
    public String getGroup() {
        return group;
    }

    /**
     * Returns the list of permissions declared by this plugin.
     * <p>
     * Each string in the list represents a permission.
     * </p>
     *
     * @return a list of permission strings, never {@code null}.
     * @see PluginInfo#permissions()
     */
    @Nonnull
    public List<String> getPermissions() {
        return permissions;
    }
    /**
     * Get the name for this plugin.
     *
     * @param key One of the keys "id", "group", "description" or "permissions"
     * @param locale The locale which is used for the translation for the value. If no translation is available then
     *            the untranslated value is returned.
     * @return The translated name for this plugin or null if the key is not a valid one.
     */
    public String getDisplayName(String key, Locale locale ) {
        ResourceBundle bundle = null;
        try {
            String className = properties.getProperty( "entrypoint" );
            // With no '.' in the class name pos is -1, so the bundle is looked up in the default
            // package.
            int pos = className.lastIndexOf( '.' );
            // The bundle is loaded through the plugin's own loader, which may create it here.
            bundle = LoaderUtils.getBundle( className.substring( 0, pos + 1 ) + "structure.i18n.ConfigStructure", locale, getClassLoader() );
            return bundle.getString( "plugin." + key );
        } catch( MissingResourceException e ) {
            // no translation available, the plugin does not have a translation package in the "structure" package
            String value;
            switch( key ) {
                case "id":
                    value = pluginId;
                    break;
                case "group":
                    value = group;
                    break;
                // The language-specific description wins over the plain one; both may be absent,
                // giving null.
                case "description": {
                    String localeValue = properties.getProperty("description_" + locale.getLanguage());
                    if (localeValue != null) {
                        return localeValue;
                    }
                    return properties.getProperty("description");
                }
                case "permissions": {
                    StringBuilder permissionsList = new StringBuilder();
                    for (String pm : permissions) {
                        try {
                            // bundle is still null when the lookup above failed, so this throws
                            // and the raw permission name is kept.
                            pm = bundle.getString("Permissions." + pm);
                        } catch (Exception ex) {
                        }
                        if (permissionsList.length() > 0) {
                            permissionsList.append(", ");
                        }
                        permissionsList.append(pm);
                    }
                    return permissionsList.toString();
                }
                default:
                    return null;
            }
            // capitalize the first character
            if (StringFunctions.isEmpty(value)) {
                return value;
            }
            // Only the id and group values are capitalized, e.g. "reporting" becomes "Reporting".
            return Character.toUpperCase(value.charAt(0)) + value.substring(1);
        }
    }

    /**
     * Get the icon for this plugin.
     *
     * @return URL of the icon
     */
    public URL getIcon() {
        URL icon = null;
        String iconPath = properties.getProperty( "icon" );
        if( iconPath != null && iconPath.length() > 0 ) {
            // load the icon from the classpath of this plugin
            icon = LoaderUtils.getResource( iconPath, getClassLoader() );
        }
        // Falls back to "icon.png" when no icon is configured or the configured path is not found.
        if( icon == null ) {
            icon = LoaderUtils.getResource( "icon.png", getClassLoader() );
        }
        return icon;
    }

    public ClassLoader getClassLoader() {
        // ensure that the loader is only once created
        if( classLoader == null ) {
            synchronized( this ) {
                if( classLoader == null ) {
                    try {
                        classLoader = createDependencyClassLoader();
                    } catch( ClassNotFoundException e ) {
                        // no plugin classloader available
                        classLoader = ClassLoader.getSystemClassLoader();
                        /* logging allowed */
                        LogManager.getConfigLogger().error( e );
                    }
                }
            }
        }
        return classLoader;
    }

    public void addDependency(String packageName, ClassLoader loader) {
        ClassLoader cl = getClassLoader();
        if (cl instanceof DependencyClassLoader) {
            ((DependencyClassLoader)cl).addClassLoader(packageName, loader);
        }
    }

    /**
     * @return Allowed packages in regular expression, which can be loaded from the other ClassLoader or ServerPlugins
     */
    public String[] getPackages() {
        return packages;
    }

    public ResourceFile getLocation() {
        return location;
    }

    /**
     * Set the loaded ServerPlugin for this description.
     *
     * @param serverPlugin the loaded ServerPlugin
     */
    public void setServerPlugin(ServerPlugin serverPlugin) {
        this.serverPlugin= serverPlugin;
    }

    /**
     * Help method for UI.
     */
    @Nonnull
    public String getDescription(Locale locale) {
        return getDisplayName("description", locale);
    }

    /**
     * Help method for UI.
     *
     * @return the version of the plugin
     */
    @Nonnull
    public String getVersionString() {
        return properties.getProperty("version");
    }
}
