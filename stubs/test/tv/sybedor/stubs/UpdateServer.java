// Stand-in for the launcher's update and time servers (*.example hosts): serves a folder by URL path,
// host and query ignored, with byte ranges (206, 416) for the downloaders that resume, and /timestamp
// answered with an X-TIMESTAMP header of the current time. It keeps a log of the requests it served.
package tv.sybedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer implements AutoCloseable {
    /**
     * Only a single bytes=start-end or bytes=start- range is honoured. A suffix range such as
     * bytes=-500, or a list of ranges, gets the whole file with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public final File root;
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** What /timestamp answers in X-TIMESTAMP: the current unix time when null, no header when empty. */
    public volatile String timestamp;
    /** False: the server ignores Range and sends the whole file, as some servers do. */
    public volatile boolean ranges = true;
    private final HttpServer server;

    public UpdateServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Listens on port 80 of loopback, where the code's URLs (no port) arrive through the hosts file. */
    public UpdateServer(File root) throws IOException {
        this(root, 80);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = serve(exchange, path, range);
        log.add(exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestMethod() + " " + path
                + (range != null ? " " + range : "") + " -> " + status);
        exchange.close();
    }

    private int serve(HttpExchange exchange, String path, String range) throws IOException {
        if (path.equals("/timestamp")) {
            String value = timestamp != null ? timestamp : Long.toString(System.currentTimeMillis() / 1000);
            if (!value.isEmpty()) exchange.getResponseHeaders().add("X-TIMESTAMP", value);
            exchange.sendResponseHeaders(200, -1);
            return 200;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return 404;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        Matcher matcher = range == null || !ranges ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
            if (start >= length || start > end) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return 416;
            }
            status = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        long count = end - start + 1;
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[65536];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) break;
                out.write(buffer, 0, read);
                count -= read;
            }
        }
        return status;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
