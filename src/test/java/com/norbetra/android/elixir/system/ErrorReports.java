/*
 * Runs the ErrorServer once per JVM, routes plain HTTP through it as a proxy, and counts the lines
 * beginning with report in the file it writes. Tests compare counts rather than absolute numbers
 * because the server and its file are shared.
 */
package com.norbetra.android.elixir.system;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import errorserver.ErrorServer;

/** The error server stand-in, started once on a free loopback port that the JVM's proxy points at. */
final class ErrorReports {

    static void start() throws Exception {
        if (System.getProperty("test.reports") != null)
            return;
        int port;
        // Binding port 0 picks a free port, and the socket is closed again so the server can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path file = Files.createTempFile("reports", ".txt");
        ErrorServer.main(new String[] { String.valueOf(port), file.toString() });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // This property is set last and doubles as the once-only flag checked above.
        System.setProperty("test.reports", file.toString());
    }

    static long count() throws Exception {
        return Files.readAllLines(Path.of(System.getProperty("test.reports"))).stream()
                .filter(line -> line.startsWith("report ")).count();
    }

    /** Waits until count reports have come, and a little longer for any that should not come. */
    static long await(long count) throws Exception {
        // Polls up to 50 times at 100 ms, about five seconds.
        for (int i = 0; i < 50 && count() < count; i++)
            Thread.sleep(100);
        Thread.sleep(300);
        return count();
    }
}
