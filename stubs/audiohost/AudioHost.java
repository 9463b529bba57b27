// Stand-in for the app's outside audio host, which cannot be had here: a small local HTTP
// server that serves <folder>/<book>/<chapter>.mp3 at /<book>/<chapter>.mp3, the URL form the
// app's downloader and media player build from media_uri.
package audiohost;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves only GET and HEAD requests on loopback. A two-segment .mp3 path is mapped to a file under
 * the canonical folder, and a path that resolves outside that folder gets 404. A single
 * "bytes=start-end" Range header is honoured with 206, or with 416 when the start lies past the
 * end. The main method checks its arguments, starts the server and returns while the server keeps
 * running.
 */
public final class AudioHost {

    public static final int DEFAULT_PORT = 8765;

    private static final Pattern AUDIO_PATH = Pattern.compile("^/([A-Za-z0-9_-]+)/([A-Za-z0-9_-]+)\\.mp3$");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d*)$");

    private AudioHost() {
    }

    /** Binds 127.0.0.1:port, starts serving {@code folder} and returns the server; the caller stops it. */
    public static HttpServer start(File folder, int port) throws IOException {
        final File root = folder.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(root, exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        boolean head = "HEAD".equals(method);
        if (!head && !"GET".equals(method)) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        Matcher m = AUDIO_PATH.matcher(exchange.getRequestURI().getPath());
        File file = null;
        if (m.matches()) {
            File candidate = new File(new File(root, m.group(1)), m.group(2) + ".mp3").getCanonicalFile();
            if (candidate.getPath().startsWith(root.getPath() + File.separator) && candidate.isFile()) {
                file = candidate;
            }
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        Headers out = exchange.getResponseHeaders();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher r = RANGE.matcher(range.trim());
            if (r.matches()) {
                start = Long.parseLong(r.group(1));
                if (!r.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(r.group(2)));
                }
                if (start >= length || start > end) {
                    out.set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                out.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
        }
        long count = end - start + 1;
        out.set("Content-Type", "audio/mpeg");
        out.set("Accept-Ranges", "bytes");
        if (head) {
            out.set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // A zero-length file must be sent as -1 (no body), since 0 would mean chunked.
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0) {
            return;
        }
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(start);
            OutputStream body = exchange.getResponseBody();
            byte[] buffer = new byte[64 * 1024];
            long left = count;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                body.write(buffer, 0, n);
                left -= n;
            }
        } finally {
            in.close();
        }
    }

    /** Usage: AudioHost folder [port] (port defaults to 8765). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java audiohost.AudioHost <folder> [port]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        if (!folder.isDirectory()) {
            System.err.println("not a folder: " + folder);
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        HttpServer server = start(folder, port);
        System.out.println("AudioHost serving " + folder.getCanonicalPath() + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }
}
