/*
 * Starts a separate JVM that runs stubs/ApiServer.java on a loopback port picked once for the test
 * JVM, and collects every line it prints into a shared list that tests search. pointAt stores the
 * server's URL in the app's preferences and starts the process only when none is running. start
 * stops any running process, launches a new one with a reader thread and a shutdown hook, then
 * blocks until the server reports it is listening. stop discards the collected lines along with
 * the process, so counts start from zero after each start. count and await read the list while the
 * reader thread appends to it.
 */
package com.valbelia.sp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Runs stubs/ApiServer.java on one loopback port for the whole test run, and keeps its output. */
public final class StubServer {
    /**
     * Fixed for the life of the class, so every restart and the URL written into preferences use
     * the same port.
     */
    private static final int PORT = freePort();
    /**
     * The reader thread appends while tests stream over the list; each stream walks a snapshot, so
     * a concurrent append never breaks an iteration.
     */
    private static final List<String> LINES = new CopyOnWriteArrayList<>();
    /**
     * Null means no server is running; start sets it and stop clears it.
     */
    private static Process process;

    private StubServer() {
    }

    public static String url() {
        return "http://localhost:" + PORT;
    }

    /** Points the app at the server, starting it (with the given whitelist file, if any) when it is down. */
    public static void pointAt(Context context, String... whitelist) throws Exception {
        // commit writes synchronously, so the URL is stored before the caller goes on to launch
        // anything that reads it.
        context.getSharedPreferences("EmtgPreferences", Context.MODE_PRIVATE).edit().putString("npf_domain", url()).commit();
        // A running server is reused as is, so whitelist arguments passed here take effect only
        // when a new process starts.
        if (process == null) {
            start(whitelist);
        }
    }

    public static synchronized void start(String... whitelist) throws Exception {
        stop();
        // Runs the current JVM's own java binary in source-file mode with the port as the first
        // argument; each whitelist path is appended after it.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ApiServer.java", String.valueOf(PORT));
        for (String file : whitelist) {
            builder.command().add(file);
        }
        // Merging stderr into stdout sends error output into LINES as well, so it appears in
        // await's failure message.
        process = builder.redirectErrorStream(true).start();
        // The lambda and the shutdown hook capture this local, so a later start or stop that
        // replaces process does not change which process they read or destroy.
        Process started = process;
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                // Ends when the process closes its output, for example after destroy; any read
                // error also ends the thread without a report.
                for (String line; (line = reader.readLine()) != null; ) {
                    LINES.add(line);
                }
            } catch (Exception ignored) {
            }
        }).start();
        // Destroys this child if the test JVM exits without calling stop.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Blocks for up to 20 seconds and throws an AssertionError if the startup line never
        // appears.
        await("listening on " + PORT);
    }

    public static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            // Waits at most 10 seconds, then drops the reference whether or not the process has
            // exited.
            process.waitFor(10, TimeUnit.SECONDS);
            process = null;
            // Clearing here means output from an earlier process can never satisfy an await made
            // after the next start.
            LINES.clear();
        }
    }

    /**
     * Returns the live list, so callers see lines as they arrive.
     */
    public static List<String> lines() {
        return LINES;
    }

    /** The request lines so far that contain every one of parts. */
    public static long count(String... parts) {
        // A line matches only when it contains every part; with no parts, every line matches. For
        // example, count("/api/push/boot") counts each line that mentions that path.
        return LINES.stream().filter(line -> {
            for (String part : parts) {
                if (!line.contains(part)) {
                    return false;
                }
            }
            return true;
        }).count();
    }

    /** Waits up to 20 s for a line that contains every one of parts. */
    public static void await(String... parts) throws Exception {
        // Polls every 50 ms until this deadline.
        long end = System.currentTimeMillis() + 20000;
        while (count(parts) == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("server never printed " + String.join(" ", parts) + " in " + LINES);
            }
            Thread.sleep(50);
        }
    }

    private static int freePort() {
        // Port 0 asks the OS for any free port; try-with-resources closes the socket before the
        // number is returned, so the server can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
