/*
 * Stand-in for the error report server, which can't be had here. Run it with
 * `java stubs/errorserver/ErrorServer.java PORT [FILE]`: it listens on loopback, prints each
 * report that is POSTed to it, appends it to FILE (error-reports.txt by default) and answers 200.
 * The app's fixed report URL reaches it through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 */
package errorserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Every request, whatever its method or path, has its body split into form fields and decoded to
 * one name: value line each, and the printing and appending run under the class lock so that
 * concurrent reports don't interleave.
 */
public class ErrorServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args.length > 1 ? args[1] : "error-reports.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            StringBuilder report = new StringBuilder("report " + exchange.getRequestURI() + "\n");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                report.append(URLDecoder.decode(pair[0], StandardCharsets.UTF_8)).append(": ")
                        .append(pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "").append('\n');
            }
            synchronized (ErrorServer.class) {
                System.out.print(report);
                System.out.flush();
                Files.writeString(file, report + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Error report server on 127.0.0.1:" + port + ", reports in " + file.toAbsolutePath());
    }
}
