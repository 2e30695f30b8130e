// Stand-in for the site's server, which can't be had here: a small HTTPS server for
// www.dating.example on 127.0.0.1:443 that keeps its state in memory and prints each request it
// serves. Its key (server.p12) is self-signed; the app trusts it through res/raw/trusted, and
// stubs/hosts points the host at this machine. Start it from the project's root with
// java stubs/site/SiteServer.java
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    private static final char[] KEY_PASSWORD = "changeit".toCharArray();
    private static final File FILES = new File("stubs/site/files");

    public static class Message {
        public final int from;
        public final int to;
        public final String text;
        public volatile boolean read;

        public Message(int from, int to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    /** Session cookie value to user id. */
    public final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
    /** User id to the file id of the user's photo. */
    public final Map<Integer, Integer> photos = new ConcurrentHashMap<Integer, Integer>();
    public final List<Message> messages = new CopyOnWriteArrayList<Message>();
    public final Set<String> registrationIds = ConcurrentHashMap.newKeySet();
    /** One line a request served, as printed. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public SiteServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/site/server.p12"), KEY_PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                respond(exchange, 500, new byte[0]);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new SiteServer();
        System.out.println("Serving https://www.dating.example on 127.0.0.1:443");
    }

    /** What the site's web login does: a new session for the user. */
    public String login(int userId) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, userId);
        return session;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        Integer user = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith("session=")) user = sessions.get(cookie.substring(8));
        }
        String line = exchange.getRequestMethod() + " " + path + " " + params + " user[" + user + "] agent["
            + exchange.getRequestHeaders().getFirst("User-Agent") + "]";
        requests.add(line);
        System.out.println(line);

        String body = "";
        int code = 200;
        if (path.equals("/")) {
            body = "<form action=\"/users/login\">User id <input name=\"userID\"> <button>Log in</button></form>";
        } else if (path.equals("/users/login")) {
            int userId = Integer.parseInt(params.get("userID"));
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + login(userId) + "; Path=/");
            body = "<script>window.app && app.login(" + userId + ", 'User " + userId + "', false)</script>"
                + "User " + userId + " <a href=\"/users/logout\">Log out</a>";
        } else if (path.equals("/users/logout")) {
            sessions.values().remove(user);
            body = "<script>window.app && app.logout()</script><a href=\"/\">Log in</a>";
        } else if (path.equals("/settings/invalidate_gcm_regid")) {
            registrationIds.remove(params.get("registrationId"));
        } else if (user == null && path.startsWith("/messages/")) {
            code = 403;
        } else if (path.equals("/messages/mark_as_read")) {
            int from = Integer.parseInt(params.get("userID"));
            for (Message message : messages) {
                if (message.from == from && message.to == user) message.read = true;
            }
        } else if (path.equals("/messages/send")) {
            messages.add(new Message(user, Integer.parseInt(params.get("userID")), params.get("message")));
        } else if (path.equals("/files/get_photo/w50h50") && user != null && photos.containsKey(user)) {
            body = "/files/" + photos.get(user) + "_w50h50.jpg?" + requests.size();
        } else if (path.startsWith("/files/") && new File(FILES, new File(path).getName()).isFile()) {
            respond(exchange, 200, Files.readAllBytes(new File(FILES, new File(path).getName()).toPath()));
            return;
        } else {
            code = 404;
        }
        respond(exchange, code, body.getBytes("UTF-8"));
    }

    /** The query's params, then the form-encoded body's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, read);
        }
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

}
