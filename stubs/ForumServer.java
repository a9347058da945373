// Stand-in for the forum's web site, which cannot be reached here: a small HTTP server (JDK only)
// that builds the forum's pages from a data file (see stubs/forum.txt) in the shapes that the
// app's parsers read. Run it as
//   java stubs/ForumServer.java PORT DATAFILE
// and start the app's JVM with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT: the app's fixed
// index address then arrives here through the proxy, and every link of a page points here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class ForumServer {

    static final int TOPICS_PER_PAGE = 50, POSTS_PER_PAGE = 15;

    /** A category, board, topic, post or picture: its fields and the items under it. */
    static class Item {
        final String[] fields;
        final List<Item> items = new ArrayList<>();

        Item(String... fields) {
            this.fields = fields;
        }
    }

    final List<Item> categories = new ArrayList<>();
    // Boards, topics and pictures are numbered from 1 in the order of the file.
    final List<Item> boards = new ArrayList<>(), topics = new ArrayList<>(), pictures = new ArrayList<>();
    String site;

    ForumServer(List<String> lines) {
        Item category = null, board = null, topic = null;
        for (String line : lines) {
            String[] kind = line.trim().split("\\s+", 2);
            if (kind[0].isEmpty() || kind[0].startsWith("#")) {
                continue;
            }
            String rest = kind.length > 1 ? kind[1] : "";
            switch (kind[0]) {
                case "category":
                    categories.add(category = new Item(rest));
                    break;
                case "board":
                    add(category, boards, board = new Item(rest), line);
                    break;
                case "topic":
                    add(board, topics, topic = new Item(rest), line);
                    break;
                case "post":
                    String[] fields = rest.split("\\s*\\|\\s*", 4);
                    if (fields.length < 3) {
                        throw new IllegalArgumentException("a post needs author | date | body: " + line);
                    }
                    Item post = new Item(fields);
                    add(topic, null, post, line);
                    if (fields.length > 3) {
                        for (String colour : fields[3].split("\\s+")) {
                            add(post, pictures, new Item(colour), line);
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown line: " + line);
            }
        }
    }

    static void add(Item parent, List<Item> numbered, Item item, String line) {
        if (parent == null) {
            throw new IllegalArgumentException("nothing above this line: " + line);
        }
        parent.items.add(item);
        if (numbered != null) {
            numbered.add(item);
        }
    }

    /** Starts the server on the loopback address; port 0 takes any free port. */
    public static HttpServer start(int port, String dataFile) throws IOException {
        ForumServer forum = new ForumServer(Files.readAllLines(Path.of(dataFile), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        forum.site = "http://localhost:" + server.getAddress().getPort() + "/index.php";
        server.createContext("/", forum::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Forum stand-in at http://localhost:" + server.getAddress().getPort() + "/index.php");
    }

    void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Both ";" and "&" split the query, because the picture links built in list use ";"
        // between their parameters.
        for (String part : (raw == null ? "" : raw).split("[;&]")) {
            String[] pair = part.split("=", 2);
            query.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        try {
            // Any path but /index.php, and any query matching no branch below, leaves body null
            // and gets a bare 404.
            if (!"/index.php".equals(exchange.getRequestURI().getPath())) {
                // Nothing but index.php is served.
            } else if ("forum".equals(query.get("action"))) {
                body = index();
            } else if ("dlattach".equals(query.get("action"))) {
                Item picture = find(pictures, query.get("attach"));
                body = picture == null ? null : png(picture.fields[0]);
                type = "image/png";
            } else if (query.containsKey("board")) {
                body = list(find(boards, query.get("board")), query.get("board"), TOPICS_PER_PAGE);
            } else if (query.containsKey("topic")) {
                body = list(find(topics, query.get("topic")), query.get("topic"), POSTS_PER_PAGE);
            }
        } catch (NumberFormatException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The item numbered N in "N" or "N.OFFSET", or null. */
    static Item find(List<Item> numbered, String id) {
        if (id == null) {
            return null;
        }
        // Only the part before the dot picks the item, so "3.30" finds the third entry.
        int n = Integer.parseInt(id.split("\\.")[0]);
        return n >= 1 && n <= numbered.size() ? numbered.get(n - 1) : null;
    }

    byte[] index() {
        StringBuilder page = new StringBuilder("<html><body>\n");
        for (int c = 0; c < categories.size(); c++) {
            Item category = categories.get(c);
            page.append("<h3 class=\"catbg headerpadding\"><a href=\"").append(site).append("#c").append(c + 1)
                    .append("\">").append(category.fields[0]).append("</a></h3>\n");
            for (Item board : category.items) {
                page.append("<h4><a href=\"").append(site).append("?board=").append(boards.indexOf(board) + 1)
                        .append(".0\">").append(board.fields[0]).append("</a></h4>\n");
            }
        }
        return page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A board's topics or a topic's posts, perPage of them from the offset in "N.OFFSET". */
    byte[] list(Item item, String id, int perPage) {
        if (item == null) {
            return null;
        }
        String[] parts = id.split("\\.", 2);
        int offset = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        boolean board = perPage == TOPICS_PER_PAGE;
        StringBuilder page = new StringBuilder("<html><body>\n<h2>").append(item.fields[0]).append("</h2>\n");
        // With 40 posts and id "3.30", the loop shows posts 30 to 39, pages is (40+14)/15 = 3 and
        // current is 30/15+1 = 3.
        for (int n = Math.max(0, offset); n < Math.min(offset + perPage, item.items.size()); n++) {
            Item child = item.items.get(n);
            if (board) {
                int topic = topics.indexOf(child) + 1;
                page.append("<span id=\"msg").append(topic).append("\"><a href=\"").append(site).append("?topic=")
                        .append(topic).append(".0\">").append(child.fields[0]).append("</a></span>\n");
            } else {
                String[] post = child.fields;
                page.append("<div class=\"poster\"><a title=\"View the profile of ").append(post[0]).append("\">")
                        .append(post[0]).append("</a></div>\n");
                page.append("<div class=\"smalltext\"><strong>on:</strong>").append(post[1]).append("&#187;</div>\n");
                page.append("<div class=\"inner\">").append(post[2]).append("</div>\n");
                for (Item picture : child.items) {
                    page.append("<img src=\"").append(site).append("?action=dlattach;topic=").append(parts[0])
                            .append(".0;attach=").append(pictures.indexOf(picture) + 1).append(";image\" alt=\"\" />\n");
                }
            }
        }
        // The page links, each page's number; the current one stands in [<strong>N</strong>].
        int pages = Math.max(1, (item.items.size() + perPage - 1) / perPage), current = offset / perPage + 1;
        page.append("<div class=\"pagelinks\">Pages: ");
        for (int n = 1; n <= pages; n++) {
            page.append(n == current ? "[<strong>" + n + "</strong>] " : "<a class=\"navPages\" href=\"" + site
                    + (board ? "?board=" : "?topic=") + parts[0] + "." + (n - 1) * perPage + "\">" + n + "</a> ");
        }
        page.append("&nbsp;&nbsp;<a href=\"#bot\">Go Down</a></div>\n</body></html>\n");
        return page.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A picture: a rectangle filled with its colour (rrggbb). */
    static byte[] png(String colour) {
        // Every picture in this stub is a 64x48 rectangle of a single colour, whatever the post
        // says.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(colour, 16);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
