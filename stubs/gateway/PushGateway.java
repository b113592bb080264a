package gateway;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the push gateway, a server we can't have: a WebSocket server on 127.0.0.1 at the
 * path /ws/mobile-push. It signs in a client whose mobile:auth holds a non-empty token, answers
 * mobile:ping with mobile:pong, and sends its signed-in clients the lines it is given (see send).
 * Start: {@code mvn -q compile exec:java -Dexec.mainClass=gateway.PushGateway -Dexec.args=<port>},
 * then type lines {@code title|body|action} or {@code ping}.
 */
public class PushGateway extends WebSocketServer {
    public static final String PATH = "/ws/mobile-push";
    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Consumer<String> log;

    public PushGateway(int port, Consumer<String> log) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.log = log;
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        PushGateway gateway = new PushGateway(Integer.parseInt(args[0]), System.out::println);
        gateway.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) gateway.send(line);
        gateway.stop();
    }

    /**
     * Sends "ping" as mobile:ping, and any other line "title|body|action" as mobile:push with
     * those fields; a missing or empty part is left out.
     */
    public void send(String line) {
        String message;
        if (line.equals("ping")) {
            message = "{\"type\":\"mobile:ping\"}";
        } else {
            String[] parts = line.split("\\|", 3);
            String[] names = {"title", "body", "action"};
            StringBuilder push = new StringBuilder("{\"type\":\"mobile:push\"");
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].isEmpty()) push.append(",\"").append(names[i]).append("\":\"").append(escape(parts[i])).append('"');
            }
            message = push.append('}').toString();
        }
        int sent = 0;
        for (WebSocket client : getConnections()) {
            if (client.getAttachment() != null) {
                client.send(message);
                sent++;
            }
        }
        log.accept("sent to " + sent + ": " + message);
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    @Override
    public void onStart() {
        log.accept("listening on ws://127.0.0.1:" + getPort() + PATH);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        log.accept("open " + conn.getRemoteSocketAddress() + " " + handshake.getResourceDescriptor()
            + " Cookie: " + handshake.getFieldValue("Cookie"));
        if (!PATH.equals(handshake.getResourceDescriptor())) conn.close(1008, "unknown path");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        log.accept("received " + message);
        Matcher type = TYPE.matcher(message);
        if (!type.find()) return;
        if (type.group(1).equals("mobile:auth")) {
            Matcher token = TOKEN.matcher(message);
            if (token.find() && !token.group(1).isEmpty()) {
                conn.setAttachment(Boolean.TRUE);
                conn.send("{\"type\":\"mobile:welcome\"}");
                log.accept("signed in " + conn.getRemoteSocketAddress());
            } else {
                conn.close(1008, "empty token");
            }
        } else if (type.group(1).equals("mobile:ping")) {
            conn.send("{\"type\":\"mobile:pong\"}");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        log.accept("closed " + conn.getRemoteSocketAddress() + " " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log.accept("error " + ex);
    }
}
