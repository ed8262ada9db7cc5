package com.inet.logging;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Manage the log system.
 */
@InternalApi
public class LogManager extends StaticInit
{

    private static final Map<String, Logger> loggersByName = new ConcurrentHashMap<>();

    private static final List<LoggingAppender> appenders = new ArrayList<>();

    private static volatile LoggingAppender[] appenderArray = new LoggingAppender[0];

    private static final List<LoggingAppender> preparers = new ArrayList<>();

    private static volatile LoggingAppender[] preparerArray = new LoggingAppender[0];

    private static List<SourceFactory> sourceFactories = new ArrayList<>();

    private static final FormattedLogStream formattedStream = new FormattedLogStream();

    private static Thread spoolerThread;

    private static Logger configLogger;

    private static Logger applicationLogger;

    static
    {
        // prepare the first logger and the static init at a background thread
        ForkJoinPool.commonPool().execute(() -> {
            try {
                addLoggingAppender(formattedStream);
                configLogger = getLogger("Config");
                addLoggingAppender(new LogFileArchiver());
                startSpooler();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private static void startSpooler()
    {
        synchronized (loggersByName) {
            // This is guarded by the loggersByName lock, so at most one spooler is started even
            // when getLogger() and the static initializer race.
            if (spoolerThread == null && formattedStream != null) {
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The field is set both inside the thread and after start(). Whichever
                        // runs first, the field is non-null before the loop checks it.
                        spoolerThread = Thread.currentThread();
                        LogID.setID("logger"); // the spooler has no per client output, that's why its id is 'logger'
                        // The loop keeps draining the buffer after a stop request (field null) and
                        // ends only once the buffer is empty.
                        while (spoolerThread != null || !LogBuffer.isEmpty()) {
                            try {
                                // The spooler holds a reference to the current appender array. Add
                                // and remove replace the array rather than changing it, so
                                // iterating here is not disturbed.
                                callAppenders(LogBuffer.take(), appenderArray);
                            } catch (InterruptedException e) {
                                // An interrupt is treated as a stop request. Queued entries are
                                // still drained before the loop ends.
                                spoolerThread = null;
                            } catch (OutOfMemoryError e) {
                                // As part of the spooler we can't log it.
                            } catch (Throwable e) {
                                try {
                                    LogManager.getConfigLogger().debug(e);
                                } catch (Throwable e2) {
                                    // ignore, logging is not possible
                                }
                            }
                        }
                        synchronized (loggersByName) {
                            spoolerThread = null;
                        }
                        LogManager.getConfigLogger().debug("Logging Spooler stopped");
                    }
                }, "Logging Spooler");
                // As a daemon thread the spooler never keeps the JVM alive. stopSpooler() must be
                // called to flush the remaining entries.
                t.setDaemon(true);
                t.start();
                spoolerThread = t;
            }
        }
    }

    /**
     * Stop the logger thread explicitly. <i>Internal use only</i>.
     */
    public static void stopSpooler()
    {
        // The thread is captured before the field is cleared, so it can still be joined and
        // interrupted.
        Thread spooler = spoolerThread;
        synchronized (loggersByName) {
            spoolerThread = null;
        }
        if (spooler != null) {
            // flush all remaining entries
            for (int i = 0; i < 100 && !LogBuffer.isEmpty() && spooler.isAlive(); i++) {
                try {
                    spooler.join(10);
                } catch (InterruptedException e) {
                    // wait for write of entries
                }
            }

            // The interrupt wakes a spooler blocked in LogBuffer.take() on an empty buffer, which
            // would otherwise never see the stop.
            spooler.interrupt();

            // now wait 100 ms for shutdown. Stop waiting if shutdown it done.
            for (int i = 0; i < 10; i++) {
                try {
                    spooler.join(10);
                    if (!spooler.isAlive()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // wait for shutdown
                }
            }
        }

        // we have no more spooler and thread that will write any entries to the output device. It is the end and we can close the formattedStream.
        formattedStream.closeStream();
    }

    /**
     * <p>
     * Create and return a Logger with this method. All loggers are cached in this class.
     * </p>
     * <p>
     * You can add a {@link LoggingAppender} implementation to catch any output messages. Add a {@link SourceFactory}
     * implementation to describe your source.
     * </p>
     * Shortcuts for package names: <br>
     * Some known library packages are mapped to fixed names.<br>
     * The package name 'abcd.xyz' (first part longer than 3 chars) is mapped to 'Abcd'.<br>
     * The package name 'com.inet.xyz.Foo' is mapped to 'Inet Xyz'.<br>
     *
     * @param module The name of your module. See description for package names
     * @return a Logger object.
     */
    @Nonnull
    public static Logger getLogger(@Nonnull String module)
    {
        // The spooler is started lazily if needed, for example after a stop or before the
        // background initializer has run.
        if (spoolerThread == null) {
            startSpooler();
        }
        String s = module;
        module = toLoggerName(module);
        Logger logger = loggersByName.get(module);
        if (logger == null) {
            // The name is compared ignoring case, so a rename is reported but a change of case
            // only is not.
            if (!s.equalsIgnoreCase(module)) {
                getConfigLogger().debug("Changed '" + s + "' to '" + module + "'");
            }
            logger = new DefaultLogger(module);
            // get and put are separate steps, so concurrent first calls for one name may create
            // two loggers. The last one stored wins.
            loggersByName.put(module, logger);
        }
        return logger;
    }

    @Nonnull
    private static String toLoggerName(@Nonnull String s)
    {
        int dot = s.indexOf('.');
        if (dot > 0) {
            // Some renameings:
            if (s.startsWith("waffle.")) {
                // waffle.servlet.spi.SecurityFilterProviderCollection
                return "Authentication";
            }
            if (s.startsWith("com.bradmcevoy.")) {
                return "Webdav";
            }
            if (s.startsWith("net.sf.ehcache.")) {
                // net.sf.ehcache.event.RegisteredEventListeners
                return "Cache";
            }
            if (s.startsWith("com.asual.lesscss.")) {
                // com.asual.lesscss.loader.FileResourceLoader
                return "Theme";
            }
            if (s.startsWith("org.eclipse.jetty.")) {
                // org.eclipse.jetty.server.nio.SelectChannelConnector
                return "Webserver";
            }
            if (s.startsWith("com.inet.http.")) {
                return "Webserver";
            }
            if (s.startsWith("com.inet.webserver.")) {
                return "Webserver";
            }
            if (s.startsWith("org.shredzone.acme4j")) {
                return "Webserver";
            }
            if (s.startsWith("org.jose4j")) {
                return "Webserver";
            }
            if (s.startsWith("org.mongodb.")) {
                // org.mongodb.driver.connection
                return "Persistence";
            }
            if (s.startsWith("org.bson.")) {
                // org.bson.io.PowerOfTwoByteBufferPool
                return "Persistence";
            }
            // A first package segment longer than 3 characters gives the name, for example
            // "abcd.xyz" → "Abcd". For short first segments such as "com" or "org", the second
            // segment is used, plus a third if there is one.
            if (dot > 3) {
                return capitalize(s.substring(0, dot));
            }
            int dot2 = s.indexOf('.', dot + 1);
            if (dot2 > 0) {
                String s1 = capitalize(s.substring(dot + 1, dot2));
                // try to extract a second part of the package
                int dot3 = s.indexOf('.', dot2 + 1);
                // The third segment is appended only if a dot follows it and the segment is not
                // empty. For example "com.inet.xyz.Foo" → "Inet Xyz", while "com.inet.Foo" →
                // "Inet".
                if (dot3 > 0 && dot3 - dot2 > 1) {
                    String s2 = capitalize(s.substring(dot2 + 1, dot3));
                    return s1 + ' ' + s2;
                }
                return s1;
            }
        }
        // A name with no dot, or with a leading dot, is kept unchanged.
        return s;
    }

    private static String capitalize(@Nonnull String s)
    {
        if (s.length() > 0 && Character.isLowerCase(s.charAt(0))) {
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
        return s;
    }

    /**
     * Get the name of all created loggers
     *
     * @return a copy of the existing logger names
     */
    public static List<String> getCreatedLoggerNames()
    {
        Object[] names = loggersByName.keySet().toArray();
        Arrays.sort(names);
        return (List)Arrays.asList(names);
    }

    /**
     * Add a LoggingAppender.
     *
     * @param appender the appender
     */
    public static void addLoggingAppender(LoggingAppender appender)
    {
        if (appender == null)
            throw new NullPointerException("LoggingAppender is null");
        synchronized (appenders) {
            appenders.add(appender);
            // A new array each time, so a thread that iterates the old one is not disturbed.
            appenderArray = appenders.toArray(new LoggingAppender[0]);
        }
    }

    /**
     * Remove the preparer.
     *
     * @param preparer preparer to remove
     */
    public static void removeLoggingPreparer(LoggingAppender preparer)
    {
        synchronized (preparers) {
            preparers.remove(preparer);
            preparerArray = preparers.toArray(new LoggingAppender[0]);
        }
    }

    /**
     * Add a LoggingAppender that is called directly for every LoggingEvent before the appenders and can add some
     * informations to it.
     *
     * @param preparer the preparer
     */
    public static void addLoggingPreparer(LoggingAppender preparer)
    {
        if (preparer == null)
            throw new NullPointerException("LoggingAppender is null");
        synchronized (preparers) {
            preparers.add(preparer);
            preparerArray = preparers.toArray(new LoggingAppender[0]);
        }
    }

    /**
     * Remove the LoggingAppender.
     *
     * @param appender LoggingAppender to remove
     */
    public static void removeLoggingAppender(LoggingAppender appender)
    {
        synchronized (appenders) {
            appenders.remove(appender);
            appenderArray = appenders.toArray(new LoggingAppender[0]);
        }
    }

    /**
     * Use the specific <code>PrintStream</code> for logging system out and err messages.
     *
     * @param stream Stream to write the messages.
     */
    public static void setLogStream(PrintStream stream)
    {
        formattedStream.setLogStream(stream);
    }

    /**
     * Get the redirected stream.
     *
     * @return the redirected output stream.
     */
    public static PrintStream getLogStream()
    {
        return formattedStream.getLogStream();
    }

    /*
     * add a sourcefactory to the log system
     */
    public static void addSourceFactory(SourceFactory factory)
    {
        // The factory list is not synchronized, so factories are expected to be added before
        // logging runs at the same time.
        sourceFactories.add(factory);
    }

    /*
     * <i>Internal use only</i>. add a CPU/Memory traces to the header data.
     */
    public static void setTraceCounter(TraceCounter newCounter)
    {
        formattedStream.setTraceCounter(newCounter);
    }

    /**
     * Get the "Config" Logger that is responsible for internal use.
     * 
     * @return Logger
     */
    @Nonnull
    public static Logger getConfigLogger()
    {
        if (configLogger != null) {
            return configLogger;
        } else {
            // Until the background initializer has set configLogger, a new console fallback is
            // returned on every call. It prints throwables and messages up to level ERROR.
            return new StaticLogger("Config")
                {
                    @Override
                    protected void log(LogLevel level, Object message)
                    {
                        if (message instanceof Throwable) {
                            ((Throwable)message).printStackTrace();
                        } else if (level.getValue() <= LogLevel.ERROR.getValue()) {
                            System.out.println(message);
                        }
                    }
                };
        }
    }

    /**
     * Get the logger for the core plugin. This is the usual logger that the user will see most time.
     * 
     * @return Logger
     */
    @Nonnull
    public static Logger getApplicationLogger()
    {
        if (applicationLogger == null) {
            String corePluginId = ServerPluginManager.getInstance().getCorePluginId();
            for (String name : loggersByName.keySet()) {
                if (name.equalsIgnoreCase(corePluginId)) {
                    // getLogger() is called again with the matching stored name. Since it is
                    // already in logger form, it maps back to the same cached logger.
                    applicationLogger = getLogger(name);
                    break;
                }
            }
            if (applicationLogger == null) {
                // The result is not cached here, so a later call can still find the core logger
                // once it exists.
                return getConfigLogger();
            }
        }
        return applicationLogger;
    }

    /**
     * Write a warning with the calling method as deprecated into the application log.
     */
    public static void deprecatedMessage()
    {
        try {
            Logger logger = getApplicationLogger();
            if (logger.isWarning()) {
                // Frame 0 is this method, so frame 1 is the deprecated method that called it.
                StackTraceElement deprecatedFrame = new Throwable().getStackTrace()[1]; // the first element is always the current frame, that is the deprecatedMessage() itself. We want parent context.
                String method = deprecatedFrame.getClassName() + '.' + deprecatedFrame.getMethodName();
                logger.warn("The method '" + method
                        + "' is deprecated and will be removed in future major versions. See the API documentation for details of replacement.");
            }
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Built the LoggingEvent, call all preparers and pass it to the LoggingAppenders.
     *
     * @param loggerName Name of the logger. Used in the output for all logging messages.
     * @param level Logger level
     * @param message the object that has to be logged
     */
    static void logEvent(String loggerName, LogLevel level, Object message)
    {
        SourceDescription currentSourceDescription = null;
        // The first factory that returns a non-null description wins. The order in which factories
        // are added decides priority.
        for (SourceFactory factory : sourceFactories) {
            SourceDescription description = factory.getSourceDescription();
            if (description != null) {
                currentSourceDescription = description;
                break;
            }
        }
        LoggingEvent event = new LoggingEvent(loggerName, currentSourceDescription, level, message, LogID.getID());
        // Preparers always run synchronously on the calling thread, before the event is queued.
        // This lets them capture context that depends on the thread.
        callAppenders(event, preparerArray);
        // With no spooler, or when called from the spooler itself, the appenders run directly.
        // Queuing from the spooler would feed back into its own buffer.
        if (spoolerThread == null || (spoolerThread == Thread.currentThread())) {
            callAppenders(event, appenderArray);
        } else {
            LogBuffer.add(event);
        }
    }

    /**
     * Call all logging appenders.
     *
     * @param event some data with informations about the output
     * @param loggingAppenders a list of appenders
     */
    static void callAppenders(@Nonnull LoggingEvent event, LoggingAppender[] loggingAppenders)
    {
        for (LoggingAppender appender : loggingAppenders) {
            // The arrays are replaced, never reused, so no null is expected; one would end the
            // iteration.
            if (appender == null) {
                return;
            }
            appender.append(event);
        }
    }
}
