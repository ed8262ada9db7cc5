package com.inet.magic.odf.connection;

import com.sun.star.frame.XDesktop;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ExtensionContext.Store.CloseableResource;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolver;

/**
 * One LibreOffice process for the tests of a run (headless, with a profile of its own), listening on a pipe whose
 * name holds this JVM's pid: a test method that takes an {@link OfficeProcess} parameter gets it, started the first
 * time and stopped at the end of the run. The program is {@code soffice} or the system property
 * {@code magic.office.program}.
 */
public final class OfficeProcess implements CloseableResource {

    private final Process office;

    private final String pipeName;

    private final Path profile;

    private OfficeProcess() throws Exception {
        // The pid in the name keeps two test JVMs on one machine from sharing a pipe.
        pipeName = "magic-test-" + ProcessHandle.current().pid();
        // A fresh profile per run keeps the process off the user's default profile. close()
        // deletes it again.
        profile = Files.createTempDirectory("magic-office");
        // UserInstallation takes a file URI rather than a plain path.
        office = new ProcessBuilder(System.getProperty("magic.office.program", "soffice"), "--headless", "--invisible",
            "--nologo", "--norestore", "--nodefault", "-env:UserInstallation=" + profile.toUri(),
            "--accept=pipe,name=" + pipeName + ";urp;StarOffice.ServiceManager")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        PipeOpenOfficeConnection connection = new PipeOpenOfficeConnection(pipeName);
        // Polls every 250 ms for at most 60 s until the pipe accepts a connection.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); !connection.isConnected();) {
            try {
                connection.connect();
            } catch (ConnectException e) {
                // An exited process will never open the pipe, so this fails at once rather than
                // waiting out the 60 s. close() still removes the profile.
                if (!office.isAlive() || System.nanoTime() > end) {
                    close();
                    throw new IllegalStateException("the office process did not open the pipe " + pipeName, e);
                }
                Thread.sleep(250);
            }
        }
        // The connection only proves the pipe is open; each test opens its own.
        connection.disconnect();
    }

    /**
     * @return the name of the pipe the office process listens on
     */
    public String getPipeName() {
        return pipeName;
    }

    @Override
    public void close() {
        try {
            // terminated by the desktop, the office removes its pipes
            PipeOpenOfficeConnection connection = new PipeOpenOfficeConnection(pipeName);
            connection.connect();
            // Terminating through the desktop lets the office exit on its own within 10 s.
            UnoRuntime.queryInterface(XDesktop.class, connection.getDesktop()).terminate();
            office.onExit().get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // If connecting, terminating or waiting fails, child processes are killed first, then
            // the process itself.
            office.descendants().forEach(ProcessHandle::destroy);
            office.destroy();
        }
        try (Stream<Path> files = Files.walk(profile)) {
            // Waits for the exit before deleting, since a running process still uses the profile.
            // Reverse order deletes files before their folders.
            office.onExit().get(10, TimeUnit.SECONDS);
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (Exception e) {
            // the profile stays in the temporary folder
        }
    }

    /**
     * Hands the office process to test method parameters of its type.
     */
    public static final class Resolver implements ParameterResolver {

        @Override
        public boolean supportsParameter(ParameterContext parameter, ExtensionContext context) {
            return parameter.getParameter().getType() == OfficeProcess.class;
        }

        @Override
        public Object resolveParameter(ParameterContext parameter, ExtensionContext context) {
            // Kept in the root store, so one process serves every test class of the run. JUnit
            // closes it when the root context ends.
            return context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(OfficeProcess.class, key -> {
                try {
                    return new OfficeProcess();
                } catch (Exception e) {
                    // The lambda cannot throw the checked exception, so it is wrapped.
                    throw new IllegalStateException("the office process could not be started", e);
                }
            }, OfficeProcess.class);
        }
    }
}
