package com.inet.process;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.http.security.CombinedProvider;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.PreferencesUtils;
import com.inet.persistence.Persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Starter class to start the application in an other process and observe the
 * fact if the process exits with an special exit code.
 */
@InternalApi
public class ProcessStarter {

    /**
     * in debug mode no real restart is used.
     */
    public static final boolean DEBUG = DebugUtils.DEBUG;

    /**
     * The property key used to store the exit value.
     */
    public static final String RESTART_EXITCODE = "restart.exitcode";


    /**
     * When the process exit with this exit code the application should restart itself.
     */
    private static final int RESTART_EXITVALUE = 100;

    /**
     * Start the handling of the starter main.
     *
     * @param mainClass class with the real main
     * @param args arguments of the main
     * @param config configurtion name (vm arguments)
     * @return true if a sub process was started and the real main must not be executed in this process.
     */
    public static boolean start(Class<?> mainClass, String[] args, String config) {
        // triggers the class initialization of CombinedProvider in this process
        CombinedProvider.getKeystoreType();
        // Debug mode runs the real main in this process with no child and no restart loop, so
        // start returns false.
        if (DEBUG) {
            return false;
        }
        // The property is only set on the command line of a child this class launched, so its
        // presence marks the current process as the restartable child.
        String exitCode = System.getProperty(RESTART_EXITCODE);
        if (exitCode == null) {
            // The parent only launches and observes the child; returning true tells the caller not
            // to run the real main here.
            startRestartableProcess(mainClass, args, config);
            return true;
        } else {
            // restarted process must observe the in stream for the end to stop itself with System.exit(0)
            Thread monitor = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The parent closes the child's stdin in its shutdown hook, so end of
                        // stream (-1) means the parent is gone. The read also returns -1 if stdin
                        // was closed for any other reason.
                        while (System.in.read() != -1) {
                            Thread.sleep(100);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace(System.err);
                    }
                    System.out.println("Parent process terminated. Stopping myself!");
                    // Exit is reached both on end of stream and after an error while reading, so a
                    // broken stdin also stops the child.
                    System.exit(0);
                }
            }, "Server Starter Monitor");
            monitor.setPriority(Thread.MIN_PRIORITY);
            // As a daemon the monitor never keeps the child alive on its own once the real main
            // has finished.
            monitor.setDaemon(true);
            monitor.start();
            return false;
        }
    }

    /**
     * Start the sub process and observe its exit value.
     *
     * @param mainClass the main class
     * @param args arguments
     * @param config optional configuration name
     */
    private static void startRestartableProcess(Class<?> mainClass, String[] args, String config) throws IllegalStateException {
        // The parent must not have loaded the configuration; only the child may initialize
        // ConfigurationManager.
        if (ConfigurationManager.ISINIT) {
            throw new IllegalStateException("ConfigurationManager was initialize in starter process.");
        }
        // One-element array so the observer thread can hand the started process to the shutdown
        // hook. It stays null until builder.start() succeeds.
        Process[] procHolder = new Process[1];
        Thread observer = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // use java properties where the JAVA_HOME is stored
                    final List<String> command = new ArrayList<>();

                    // determine the Java startup command
                    final String jre = System.getProperty("java.home");
                    command.add(jre + File.separator + "bin" + File.separator + "java");

                    // obtain the class path and VM arguments as reported from
                    // the runtime system MX bean
                    final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
                    // Copies the parent's JVM options so the child starts with the same settings.
                    for (String arg : runtime.getInputArguments()) {
                        switch (arg) {
                            // Entries equal to "exit" or "abort" are not passed on.
                            case "exit":
                            case "abort":
                                continue;
                        }
                        // The parent's debug agent is dropped, since the child would otherwise try
                        // to open the same debug port.
                        if (arg.startsWith("-agentlib:jdwp=")) {
                            // debug agent
                            continue;
                        }
                        command.add(arg);
                    }
                    command.add("-Djava.class.path=" + runtime.getClassPath());
                    // Set/Change our special property
                    command.add("-D" + RESTART_EXITCODE + "=" + RESTART_EXITVALUE);

                    // Options from preferences come after the inherited ones, so a later -Xmx or
                    // -D from the stored configuration wins where the JVM takes the last value.
                    addVmArgumentsFromPreferences(command, config);

                    // specify the real main class and class arguments
                    command.add(mainClass.getName());
                    command.addAll(Arrays.asList(args));
                    ProcessBuilder builder = new ProcessBuilder(command);
                    builder.redirectOutput(toRedirect(System.out));
                    builder.redirectError(toRedirect(System.err));
                    // The process is stored before waiting so the shutdown hook can reach it while
                    // the child runs.
                    Process process = procHolder[0] = builder.start();
                    process.waitFor();
                    switch (process.exitValue()) {
                        // Exit code 100 starts a new child. The call runs on this observer thread,
                        // so each restart adds a new observer thread and a new shutdown hook.
                        case RESTART_EXITVALUE:
                            // restart process
                            startRestartableProcess(mainClass, args, config);
                            break;
                        default:
                            // stop process
                            System.exit(process.exitValue());
                            break;
                    }
                } catch (IOException | InterruptedException ex) {
                    // On a start failure or interrupt no child runs, so the parent stops with an
                    // error exit code.
                    ex.printStackTrace(System.err);
                    System.exit(1);
                }
            }
        });
        observer.start();

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Null if the parent shuts down before the child started; the resulting
                    // exception is caught and printed below.
                    Process process = procHolder[0];
                    // Closing the child's stdin ends the child's monitor loop, which then calls
                    // System.exit(0) in the child.
                    process.getOutputStream().close();
                    long time = System.currentTimeMillis();
                    // Waits at most 30 seconds; after that the parent exits whether or not the
                    // child has stopped.
                    process.waitFor(30, TimeUnit.SECONDS);
                    System.out.println("Sub process stopped after: " + (System.currentTimeMillis() - time) + " ms");
                } catch (Throwable t) {
                    t.printStackTrace(System.err);
                }
            }
        }));
    }


    /**
     * Read setting from the preference store and add them to the arguments
     *
     * @param list the list with the argments
     * @param config optional config where settings are stored (prio: clearreports.config > config)
     */
    private static void addVmArgumentsFromPreferences(List<String> list, @Nullable String config) {
        try {
            // Settings are only read when the file persistence is used; otherwise no options are
            // added.
            if (!Persistence.isFilePersistence()) {
                return;
            }
            // The clearreports.config system property overrides the config parameter.
            String configFromSystem = System.getProperty("clearreports.config");
            if (configFromSystem != null) {
                config = configFromSystem;
            }
            if (config == null) {
                return;
            }
            config = config.trim();
            // The config must have the form "type/child", for example "System/default". Without a
            // slash nothing is added.
            int pos = config.indexOf('/');
            if (pos < 0) {
                return;
            }
            String type = config.substring(0, pos);
            String childName = config.substring(pos + 1);
            Preferences preferences;
            // Only "System" (any case) selects the system root; every other type uses the user
            // root.
            if (type.equalsIgnoreCase("System")) {
                preferences = PreferencesUtils.systemRoot();
            } else {
                preferences = PreferencesUtils.userRoot();
            }
            preferences = preferences.node("/com/inet/report/config/cc");
            if (!preferences.nodeExists(childName)) {
                return;
            }
            preferences = preferences.node(childName);
            final String maxHeapMemory = preferences.get("vm.maxHeapMemory", null);
            if (maxHeapMemory != null && !maxHeapMemory.isEmpty()) {
                try {
                    // Validates the value only. For example "2048" becomes -Xmx2048m; a non-number
                    // is skipped and logged.
                    Integer.parseInt(maxHeapMemory);
                    list.add("-Xmx" + maxHeapMemory + "m");
                } catch (Throwable t) {
                    // not a valid number
                    t.printStackTrace(System.err);
                }
            }
            final String userLanguage = preferences.get("vm.user.language", null);
            if (userLanguage != null && !userLanguage.isEmpty()) {
                list.add("-Duser.language=" + userLanguage);
            }
            final String userCountry = preferences.get("vm.user.country", null);
            if (userCountry != null && !userCountry.isEmpty()) {
                list.add("-Duser.country=" + userCountry);
            }
            final String vmArgs = preferences.get("vm.arguments", null);
            if (vmArgs != null && !vmArgs.isEmpty()) {
                // Arguments are split on whitespace, so a single argument that contains spaces
                // cannot be stored.
                for (String arg : vmArgs.split("\\s+")) {
                    list.add(arg);
                }
            }
        } catch (Throwable ex) {
            // Any failure leaves the options added so far and still lets the child start.
            ex.printStackTrace(System.err);
        }
    }

    @Nonnull
    private static ProcessBuilder.Redirect toRedirect(FilterOutputStream outputStream) {
        // If System.out or System.err writes to a file, the child appends to that same file;
        // otherwise it shares the parent's streams.
        String path = findFileOutputPath(outputStream);
        if (path == null) {
            return ProcessBuilder.Redirect.INHERIT;
        }
        return ProcessBuilder.Redirect.appendTo(new File(path));
    }

    @Nullable
    private static String findFileOutputPath(FilterOutputStream outputStream) {
        try {
            // find inner out
            Field out = FilterOutputStream.class.getDeclaredField("out");
            out.setAccessible(true);
            OutputStream check = outputStream;
            // Unwraps nested FilterOutputStreams until the innermost stream is reached.
            while (true) {
                OutputStream inner = (OutputStream)out.get(check);
                if (!(inner instanceof FilterOutputStream)) {
                    if (inner instanceof FileOutputStream) {
                        // the FileOutputStream stores the path
                        Field pathField = FileOutputStream.class.getDeclaredField("path");
                        pathField.setAccessible(true);
                        // The path can be null for a FileOutputStream opened from a file
                        // descriptor; then INHERIT is used.
                        return (String)pathField.get(inner);
                    }
                    return null;
                }
                check = inner;
            }
        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
            return null;
        }
    }
}
