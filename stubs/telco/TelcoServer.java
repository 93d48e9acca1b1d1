// Stand-in for the telco server, which can't be had here: a small working replacement that keeps
// sessions, makes and checks OTPs, and records registered scanners. It delivers each OTP by
// printing it on its console, in place of the SMS gateway.
package telco;

import com.brivinex.utils.Global;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TelcoServer {

    private static class Session {
        final String rolloutType;
        final Map<String, String> otps = new HashMap<>();
        final Set<String> provedNumbers = new HashSet<>();

        Session(String rolloutType) {
            this.rolloutType = rolloutType;
        }
    }

    private interface Endpoint {
        /** Returns the reply's item; a thrown IllegalArgumentException is the reply's error text. */
        Object handle(Map<String, String> form);
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> registeredSerials = new HashMap<>();
    private final Set<String> exceptionalNumbers;
    private final PrintStream console;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /**
     * Listens on the loopback address; port 0 takes a free one. OTPs are printed on console.
     */
    public TelcoServer(int port, Set<String> exceptionalNumbers, PrintStream console) throws IOException {
        this.exceptionalNumbers = exceptionalNumbers;
        this.console = console;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("api/NewSession", this::newSession);
        route("api/GenerateOTP", this::generateOtp);
        route("api/ValidateOTP", this::validateOtp);
        route("api/EligibleDemoNumberFound", this::eligibleDemoNumberFound);
        route("api/SubmitData", this::submitData);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized Object newSession(Map<String, String> form) {
        String sessionKey = UUID.randomUUID().toString();
        sessions.put(sessionKey, new Session(form.get("RolloutType")));
        return sessionKey;
    }

    private synchronized Object generateOtp(Map<String, String> form) {
        Session session = session(form);
        String demoNumber = form.get("DemoNumber");
        String otp = String.format("%06d", random.nextInt(1000000));
        session.otps.put(form.get("OperatorId") + ":" + demoNumber, otp);
        console.println("OTP for " + demoNumber + ": " + otp);
        return true;
    }

    private synchronized Object validateOtp(Map<String, String> form) {
        Session session = session(form);
        String demoNumber = form.get("DemoNumber");
        String key = form.get("OperatorId") + ":" + demoNumber;
        boolean matches = session.otps.containsKey(key) && session.otps.get(key).equals(form.get("OTP"));
        if (matches) {
            session.otps.remove(key);
            session.provedNumbers.add(demoNumber);
        }
        return matches;
    }

    private synchronized Object eligibleDemoNumberFound(Map<String, String> form) {
        for (String demoNumber : session(form).provedNumbers) {
            if (exceptionalNumbers.contains(demoNumber))
                return true;
        }
        return false;
    }

    private synchronized Object submitData(Map<String, String> form) {
        String sessionKey = form.get("SessionId");
        session(form);
        String serialNumber = form.get("DeviceSerialNumber");
        if (registeredSerials.containsKey(serialNumber))
            throw new IllegalArgumentException("Device " + serialNumber + " is already registered!");
        registeredSerials.put(serialNumber, sessionKey);
        console.println("Registered " + form.get("DeviceDescription") + " " + serialNumber + " to session " + sessionKey);
        return true;
    }

    private Session session(Map<String, String> form) {
        Session session = sessions.get(form.get("SessionId"));
        if (session == null)
            throw new IllegalArgumentException("Unknown session!");
        return session;
    }

    private void route(String path, Endpoint endpoint) {
        server.createContext("/" + path, exchange -> {
            JsonObject reply = new JsonObject();
            try {
                reply.add("items", new Gson().toJsonTree(endpoint.handle(readForm(exchange))));
                reply.addProperty("success", true);
            } catch (IllegalArgumentException ex) {
                reply.addProperty("success", false);
                reply.addProperty("errors", ex.getMessage());
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /**
     * Arguments: [port] [file of the demo numbers marked for exceptional rollout, one a line].
     * The port defaults to the one in Global.serverUrl.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : new URL(Global.serverUrl).getPort();
        String numbersFile = args.length > 1 ? args[1] : "stubs/exceptional-numbers.txt";
        Set<String> numbers = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get(numbersFile)))
            if (!line.trim().isEmpty())
                numbers.add(line.trim());
        TelcoServer server = new TelcoServer(port, numbers, System.out);
        System.out.println("Telco server stand-in listening on port " + server.getPort());
    }
}
