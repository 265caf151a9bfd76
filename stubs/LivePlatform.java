// Stand-in for the live platform's servers: its APIs, stream port and report address.
// Run: java stubs/LivePlatform.java APP_ID UPLOAD_TOKEN [HTTP_PORT, 0 for a free one]; loopback only.
// A line "drop" on its standard input closes the uploading streams.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class LivePlatform {
    static String appId, uploadToken, api;
    static ServerSocket streamServer;
    static final Set<String> streams = ConcurrentHashMap.newKeySet();
    static final Map<String, String> aliases = new ConcurrentHashMap<>();
    static final Set<Socket> uploads = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        appId = args[0];
        uploadToken = args[1];
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(
                new InetSocketAddress(loopback, args.length > 2 ? Integer.parseInt(args[2]) : 8090), 0);
        streamServer = new ServerSocket(0, 50, loopback);
        api = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + "/v1/";
        http.createContext("/v1/get_upload_url", LivePlatform::uploadUrl);
        http.createContext("/v1/upload_server", LivePlatform::uploadServer);
        http.createContext("/v1/report", e -> {
            System.out.println("report " + query(e));
            answer(e, "{}");
        });
        http.start();
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = streamServer.accept();
                    new Thread(() -> upload(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        System.out.println("upload url API " + api + "get_upload_url report address " + api
                + "report stream port " + streamServer.getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("drop")) {
                for (Socket upload : uploads) upload.close();
            }
        }
    }

    static void uploadUrl(HttpExchange e) throws IOException {
        Map<String, String> q = query(e);
        String id = q.get("stream_id");
        if (!appId.equals(q.get("app_id")) || !uploadToken.equals(q.get("upload_token"))
                || (id == null && q.get("alias") == null)) {
            System.out.println("upload url refused: " + q);
            answer(e, "{\"error_code\":1}");
            return;
        }
        if (id == null) {
            id = aliases.computeIfAbsent(q.get("alias"), a -> String.valueOf(1001 + aliases.size()));
        }
        streams.add(id);
        System.out.println("stream " + id + ": upload url given");
        answer(e, "{\"error_code\":0,\"upload_url\":\"" + api + "upload_server?stream_id=" + id + "\"}");
    }

    static void uploadServer(HttpExchange e) throws IOException {
        String id = query(e).get("stream_id");
        answer(e, !streams.contains(id) ? "{\"params\":null}" : "{\"params\":{\"stream_id\":\"" + id
                + "\",\"host\":\"" + streamServer.getInetAddress().getHostAddress()
                + "\",\"port\":" + streamServer.getLocalPort() + "}}");
    }

    // Verifies "stream_id upload_token\n" (answer 1 or 0), then prints the FLV tags.
    static void upload(Socket socket) {
        String id = "?";
        try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            String[] hello = in.readLine().split(" ");
            id = hello[0];
            boolean ok = hello.length == 2 && streams.contains(id) && uploadToken.equals(hello[1]);
            socket.getOutputStream().write(ok ? 1 : 0);
            System.out.println("stream " + id + ": verification " + (ok ? "accepted" : "refused"));
            if (!ok) return;
            uploads.add(socket);
            byte[] header = new byte[13];
            in.readFully(header);
            System.out.println("stream " + id + ": " + new String(header, 0, 3) + " header, version " + header[3]
                    + ", flags " + header[4]);
            while (true) {
                int typeAndSize = in.readInt();
                int time = in.readInt();
                int streamId = in.readUnsignedShort() << 8 | in.readUnsignedByte();
                byte[] body = in.readNBytes(typeAndSize & 0xFFFFFF);
                in.readInt();
                System.out.println("stream " + id + ": " + tagName(typeAndSize >>> 24, body) + ", " + body.length
                        + " bytes, " + (time >>> 8 | time << 24) + " ms, stream id " + streamId);
            }
        } catch (IOException e) {
            System.out.println("stream " + id + ": closed");
        } finally {
            uploads.remove(socket);
        }
    }

    static String tagName(int type, byte[] body) {
        String packet = body[1] == 0 ? " sequence header" : type == 8 ? " frame" : " NALU";
        return type == 8 ? "audio AAC" + packet : type == 9 ? ((body[0] >> 4) == 1 ? "key " : "")
                + "video AVC" + packet : type == 18 ? "script" : "unknown tag " + type;
    }

    static Map<String, String> query(HttpExchange e) {
        Map<String, String> q = new TreeMap<>();
        for (String pair : e.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static void answer(HttpExchange e, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(200, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }
}
