// Stand-in for the map data server and its licence endpoint, for tries and tests on this machine only.
// Answers from the files under DATA_DIR: DATA_DIR/<map|loc>/<buildingID>/<version>/ holds one data package.
// The licence endpoint always refuses; it issues no licence.
// Run: java stubs/MapServer.java PORT DATA_DIR
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MapServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("MapServer on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1:port (0: a free port); getAddress().getPort() tells which. */
    public static HttpServer start(int port, final File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (final String kind : new String[]{"map", "loc"}) {
            server.createContext("/" + kind + "/version", ex -> version(ex, new File(dataDir, kind), kind));
        }
        server.createContext("/download/", ex -> download(ex, dataDir));
        server.createContext("/license", ex -> send(ex, 200,
                "{\"success\":false,\"msg\":\"the licence server stand-in issues no licence\"}".getBytes(StandardCharsets.UTF_8)));
        server.start();
        return server;
    }

    private static void version(HttpExchange ex, File kindDir, String kind) throws IOException {
        String id = query(ex).get("buildingID");
        File[] versions = id == null ? null : new File(kindDir, id).listFiles(File::isDirectory);
        if (versions == null || versions.length == 0) {
            send(ex, 200, ("{\"code\":2,\"msg\":\"no " + kind + " data for building " + id + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String newest = versions[0].getName();
        for (File v : versions) {
            if (compareVersions(v.getName(), newest) > 0) {
                newest = v.getName();
            }
        }
        String path = "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + kind + "/" + id + "/" + newest;
        send(ex, 200, ("{\"code\":1,\"rlt\":{\"version\":\"" + newest + "\",\"path\":\"" + path + "\"}}").getBytes(StandardCharsets.UTF_8));
    }

    /** GET /download/<kind>/<buildingID>/<version>: that folder's files, zipped under <first 4 of id>/<id>/. */
    private static void download(HttpExchange ex, File dataDir) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        File[] files = parts.length == 5 ? new File(dataDir, parts[2] + "/" + parts[3] + "/" + parts[4]).listFiles(File::isFile) : null;
        if (files == null) {
            send(ex, 404, new byte[0]);
            return;
        }
        String id = parts[3];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(id.substring(0, Math.min(4, id.length())) + "/" + id + "/" + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        send(ex, 200, bytes.toByteArray());
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        return x.length - y.length;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String q = ex.getRequestURI().getQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
