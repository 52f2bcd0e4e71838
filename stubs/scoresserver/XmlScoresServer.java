// Stand-in for the old XML scores server (http://yams3.scores.example/v6.php) that WorldScores reads.
package scoresserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Serves /v6.php on a loopback port: today's scores, "?week=1" the last 7 days, "?all=1" all,
 * best first. Used as the HTTP proxy of a JVM (http.proxyHost=127.0.0.1, http.proxyPort=port).
 * Run: java -cp target/classes scoresserver.XmlScoresServer PORT [yyyy-MM-dd,s,who,points,country ...]
 */
public class XmlScoresServer {
    private static final String[] TAGS = {"when", "s", "who", "points", "country"};

    private final HttpServer server;
    private final List<String[]> scores = new ArrayList<>();

    /** Port 0 picks a free one (getPort()). */
    public XmlScoresServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v6.php", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A null value leaves its element out; "when" is yyyy-MM-dd (anything else is only in "all"). */
    public synchronized void add(String when, String s, String who, String points, String country) {
        scores.add(new String[] {when, s, who, points, country});
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        LocalDate today = LocalDate.now();
        LocalDate from = "all=1".equals(query) ? null : "week=1".equals(query) ? today.minusDays(6) : today;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<scores>\n");
        for (String[] score : select(from)) {
            xml.append("<score>");
            for (int i = 0; i < TAGS.length; i++) {
                if (score[i] != null) {
                    xml.append('<').append(TAGS[i]).append('>').append(score[i])
                            .append("</").append(TAGS[i]).append('>');
                }
            }
            xml.append("</score>\n");
        }
        byte[] body = xml.append("</scores>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Scores dated from today back to from (all when from is null), best "s" first. */
    private synchronized List<String[]> select(LocalDate from) {
        List<String[]> chosen = new ArrayList<>();
        for (String[] score : scores) {
            LocalDate day = parseDate(score[0]);
            if (from == null || day != null && !day.isBefore(from)) {
                chosen.add(score);
            }
        }
        chosen.sort(Comparator.comparingLong((String[] score) -> Long.parseLong(score[1])).reversed());
        return chosen;
    }

    private static LocalDate parseDate(String text) {
        try {
            return LocalDate.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        XmlScoresServer server = new XmlScoresServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] f = args[i].split(",", -1);
            server.add(f[0], f[1], f[2], f[3], f[4]);
        }
        System.out.println("XML scores server on 127.0.0.1:" + server.getPort() + ", " + server.scores.size() + " scores");
    }
}
