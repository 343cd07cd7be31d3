/*
 * Stand-in for the app maker's ForgotPasswordServlet server, which can't be had. It answers
 * GET /IlockApp/ForgotPasswordServlet?email=...&password=... by "sending" the mail: it writes the
 * message to its standard output and answers 200. A request without an email gets 400.
 * It uses only the JDK and is not part of the app's build. Start it with:
 *     java stubs/server/ForgotPasswordServer.java [port]        (port 7080 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/IlockApp/ForgotPasswordServlet", ForgotPasswordServer::sendPassword);
        server.start();
        System.out.println("Listening on http://localhost:" + port + "/IlockApp/ForgotPasswordServlet");
    }

    private static void sendPassword(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                params.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        String email = params.get("email");
        int status = 200;
        String answer = "Password sent to " + email;
        if (email == null || email.isEmpty()) {
            status = 400;
            answer = "No email given";
        } else {
            System.out.println("To: " + email);
            System.out.println("Subject: Your password");
            System.out.println("Your password is: " + params.get("password"));
            System.out.println();
            System.out.flush();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
