package standins;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the push service (https://{au,eu,test}.push-service.example/pns/client_api/
 * {admin,msg,remote}, as SiteRefresher calls it: reg_site, unreg_site, update_site_name, get_msgs,
 * mark_msg, msg_received, handshake) and for the web pages the app checks or fetches (the portal
 * and vendor sites, the installer-info pages: any other path answers a small page). It stores what
 * it is sent and answers from it; tests add messages per panel serial. Its key and certificate are
 * made at build time (stubs/servers/certs.sh, into target/standins) and the tests' JVM trusts that
 * certificate; the hosts file (stubs/servers/hosts) points the names at 127.0.0.1.
 */
public class PushServiceStandIn implements AutoCloseable {

    public static final int PORT = 443;

    /** One call to client_api: the host (au/eu/test...), the endpoint (admin, msg, remote), the envelope's meth and req. */
    public static class Call {
        public final String host, endpoint, method;
        public final JSONObject request;

        Call(String host, String endpoint, String method, JSONObject request) {
            this.host = host;
            this.endpoint = endpoint;
            this.method = method;
            this.request = request;
        }
    }

    /** A site registered for push: reg_site adds it, update_site_name renames it, unreg_site removes it. */
    public static class Site {
        public final String host, serial;
        public final int deviceIndex;
        public String name;

        Site(String host, String serial, int deviceIndex, String name) {
            this.host = host;
            this.serial = serial;
            this.deviceIndex = deviceIndex;
            this.name = name;
        }
    }

    /** A message held for a panel serial; flag is what mark_msg last set (9 = read). */
    public static class Message {
        public final long id;
        public final String serial, subject, text, dateTime;
        public final boolean alarm;
        public int flag;

        Message(long id, String serial, String subject, String text, boolean alarm, String dateTime) {
            this.id = id;
            this.serial = serial;
            this.subject = subject;
            this.text = text;
            this.alarm = alarm;
            this.dateTime = dateTime;
        }
    }

    public final List<Call> calls = new ArrayList<>();
    public final List<Site> sites = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Integer> received = new ArrayList<>();

    private long nextMessageId = 101;
    private HttpsServer server;

    public synchronized PushServiceStandIn start() throws Exception {
        char[] password = "standins".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standins.keystore", "target/standins/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // the JVM's first TLS provider (under Robolectric, Conscrypt: the JDK's TLS fails to start beside it)
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    @Override
    public synchronized void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    public synchronized Message addMessage(String serial, String subject, String text, boolean alarm, String dateTime) {
        Message message = new Message(nextMessageId++, serial, subject, text, alarm, dateTime);
        messages.add(message);
        return message;
    }

    public synchronized List<Call> calls(String method) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.method.equals(method)) {
                found.add(call);
            }
        }
        return found;
    }

    public synchronized Site site(String serial) {
        for (Site site : sites) {
            if (site.serial.equals(serial)) {
                return site;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/pns/client_api/")) {
            reply(exchange, 200, "text/html", "<html><body>" + host + path + "</body></html>");
            return;
        }
        int status;
        String text;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject envelope = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                Call call = new Call(host.split("\\.")[0], path.substring("/pns/client_api/".length()),
                        envelope.optString("meth"), envelope.optJSONObject("req"));
                calls.add(call);
                JSONObject result = answer(call);
                // the admin calls succeed with 235
                status = call.endpoint.equals("admin") ? 235 : result == null ? 400 : 200;
                text = new JSONObject().put("res", result == null ? new JSONObject() : result).toString();
            }
        } catch (Exception e) {
            status = 400;
            text = String.valueOf(e);
        }
        reply(exchange, status, "application/json", text);
    }

    private JSONObject answer(Call call) throws Exception {
        JSONObject req = call.request == null ? new JSONObject() : call.request;
        String serial = req.optString("p_sn");
        int deviceIndex = req.optInt("d_ind", -1);
        switch (call.method) {
            case "handshake":
                return new JSONObject();
            case "reg_site":
                sites.removeIf(s -> s.host.equals(call.host) && s.serial.equals(serial) && s.deviceIndex == deviceIndex);
                sites.add(new Site(call.host, serial, deviceIndex, req.optString("s_name")));
                return new JSONObject();
            case "unreg_site":
                sites.removeIf(s -> s.host.equals(call.host) && s.serial.equals(serial) && s.deviceIndex == deviceIndex);
                return new JSONObject();
            case "update_site_name":
                for (Site site : sites) {
                    if (site.host.equals(call.host) && site.serial.equals(serial) && site.deviceIndex == deviceIndex) {
                        site.name = req.optString("s_name");
                    }
                }
                return new JSONObject();
            case "get_msgs": {
                JSONArray list = new JSONArray();
                for (Message message : messages) {
                    if (message.serial.equals(serial) && list.length() < req.optInt("quan", 100)) {
                        list.put(new JSONObject().put("mid", message.id).put("mmid", "installer").put("sub", message.subject)
                                .put("msg", message.text).put("mdt", message.dateTime).put("pdt", message.dateTime)
                                .put("alm", message.alarm ? 1 : 0));
                    }
                }
                return new JSONObject().put("msgs", list);
            }
            case "mark_msg": {
                JSONArray marks = req.optJSONArray("msgs");
                for (int i = 0; marks != null && i < marks.length(); i++) {
                    for (Message message : messages) {
                        if (message.id == marks.getJSONObject(i).optLong("mid")) {
                            message.flag = marks.getJSONObject(i).optInt("flg");
                        }
                    }
                }
                return new JSONObject();
            }
            case "msg_received":
                received.add(req.optInt("message_id"));
                return new JSONObject();
            default:
                return null;
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // no kept-alive connections: a stand-in started anew for the next test gets a new one
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
