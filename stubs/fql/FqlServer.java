/*
 * Stand-in for the FQL service (GET /method/fql.query?query=...) and for the host of the video
 * thumbnails, which can't be reached here. The tests and the start command run it in-process on a
 * free loopback port and point the app's fql.api setting at it. It runs
 * "SELECT field,... FROM video WHERE owner=N OR owner=M ..." over videos.tsv in its folder and
 * serves the thumbnails under thumbs/ that the data names.
 */
package fql;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FqlServer {
    /**
     * Only the video table is parsed here, and a query on any other table gets error 601, whereas
     * the real FQL service offers many tables.
     */
    private static final Pattern QUERY = Pattern.compile(
            "\\s*SELECT\\s+(.+?)\\s+FROM\\s+video\\s+WHERE\\s+(.+?)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern OWNER = Pattern.compile("\\s*owner\\s*=\\s*(\\d+)\\s*");

    private final File dir;
    private final List<String> columns;
    private final List<String[]> videos = new ArrayList<String[]>();
    private String host;

    private FqlServer(File dir) throws IOException {
        this.dir = dir;
        List<String> lines = Files.readAllLines(new File(dir, "videos.tsv").toPath(), StandardCharsets.UTF_8);
        columns = Arrays.asList(lines.get(0).split("\t"));
        for (String line : lines.subList(1, lines.size())) {
            videos.add(line.split("\t", -1));
        }
    }

    /** Starts the service over the data in dir on a free port of 127.0.0.1. */
    public static HttpServer start(File dir) throws IOException {
        final FqlServer fql = new FqlServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fql.host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/method/fql.query", exchange -> {
            String query = null;
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                if (pair.startsWith("query=")) {
                    query = URLDecoder.decode(pair.substring(6), "UTF-8");
                }
            }
            send(exchange, 200, "text/xml; charset=UTF-8", fql.answer(query).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/thumbs/", exchange -> {
            File file = new File(new File(fql.dir, "thumbs"), new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(String query) {
        Matcher select = QUERY.matcher(query == null ? "" : query);
        if (!select.matches()) {
            return error(601, "Parser error: expected SELECT ... FROM video WHERE ...");
        }
        List<Integer> fields = new ArrayList<Integer>();
        for (String field : select.group(1).split(",")) {
            int column = columns.indexOf(field.trim());
            if (column < 0) {
                return error(602, field.trim() + " is not a member of the video table.");
            }
            fields.add(column);
        }
        Set<String> owners = new HashSet<String>();
        // WHERE may only hold owner=N terms joined by OR. The real FQL service also accepts AND,
        // IN and other columns, which this stub rejects with error 601.
        for (String condition : select.group(2).split("(?i)\\s+OR\\s+")) {
            Matcher owner = OWNER.matcher(condition);
            if (!owner.matches()) {
                return error(601, "Parser error: unexpected '" + condition.trim() + "'");
            }
            owners.add(owner.group(1));
        }
        int ownerColumn = columns.indexOf("owner");
        int thumbnailColumn = columns.indexOf("thumbnail_link");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fql_query_response list=\"true\">\n");
        for (String[] video : videos) {
            if (owners.contains(video[ownerColumn])) {
                xml.append("  <video>\n");
                for (int column : fields) {
                    String value = column == thumbnailColumn ? host + "/" + video[column] : video[column];
                    xml.append("    <").append(columns.get(column)).append('>').append(escape(value))
                            .append("</").append(columns.get(column)).append(">\n");
                }
                xml.append("  </video>\n");
            }
        }
        return xml.append("</fql_query_response>\n").toString();
    }

    private static String error(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error_response>\n  <error_code>" + code
                + "</error_code>\n  <error_msg>" + escape(message) + "</error_msg>\n</error_response>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
