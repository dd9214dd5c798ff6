/*
 * Stand-in for the game's version and download server, which is not rebuilt here. It serves one
 * OBB file on 127.0.0.1:8080, the address game_version_url names:
 *   GET /game/version      the data manifest, with the file's size and MD5
 *   GET /download/<name>   the file; a "Range: bytes=s-e" request gets 206 and those bytes
 * Run: java stubs/server/GameServer.java <obb-file> <resourceVersion>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/GameServer.java <obb-file> <resourceVersion>");
            System.exit(2);
        }
        start(new File(args[0]), args[1]);
        System.out.println("Serving " + args[0] + " (version " + args[1] + ") on http://127.0.0.1:8080");
    }

    public static HttpServer start(File obb, String resourceVersion) throws Exception {
        String md5 = HexFormat.of().formatHex(
                MessageDigest.getInstance("MD5").digest(Files.readAllBytes(obb.toPath())));
        String downloadPath = "/download/" + obb.getName();
        String manifest = "{\"data\":{\"resourceVersion\":\"" + resourceVersion + "\",\"obb\":{"
                + "\"name\":\"" + obb.getName() + "\",\"size\":" + obb.length() + ",\"md5\":\"" + md5
                + "\",\"url\":\"http://127.0.0.1:8080" + downloadPath + "\"}}}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/game/version")) {
                send(exchange, 200, manifest.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(downloadPath)) {
                serveFile(exchange, obb);
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange, File obb) throws IOException {
        long total = obb.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(exchange, 200, Files.readAllBytes(obb.toPath()));
            return;
        }
        Matcher matcher = RANGE.matcher(range);
        if (!matcher.matches()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long start = Long.parseLong(matcher.group(1));
        long end = Math.min(Long.parseLong(matcher.group(2)), total - 1);
        if (start > end) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] body = new byte[(int) (end - start + 1)];
        try (RandomAccessFile file = new RandomAccessFile(obb, "r")) {
            file.seek(start);
            file.readFully(body);
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        send(exchange, 206, body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
