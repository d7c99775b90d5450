/*
 * Stand-in for the game's server, which is not to be had: a plain Java SE HTTP server for this
 * machine only (127.0.0.1). Start it before the game, at the port that the JAD's Server-URL and
 * Leaderboard-URL name:  java stubs/server/GameServer.java 8765
 * It answers the five calls the game makes, in the formats the game parses: the gallery lists the
 * placeholder pictures in stubs/server/gallery and those uploaded since it started; posted scores
 * are kept and ranked while it runs.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class GameServer {
    /** Pictures by the name the gallery shows. */
    final Map<String, byte[]> pictures = new LinkedHashMap<>();
    /** Posted scores, best first: {user id, score, name as 4 hex digits per char}. */
    final List<String[]> board = new ArrayList<>();
    int lastUserId;
    HttpServer http;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/server/gallery"));
        System.out.println("Game server stand-in on 127.0.0.1:" + args[0]);
    }

    static GameServer start(int port, Path gallery) throws IOException {
        GameServer server = new GameServer();
        try (Stream<Path> files = Files.list(gallery)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".png")).sorted()::iterator) {
                server.pictures.put(file.getFileName().toString().replaceFirst("\\.png$", ""), Files.readAllBytes(file));
            }
        }
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/net/", server::handle);
        server.http.start();
        return server;
    }

    void stop() {
        http.stop(0);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/net/getGallery.asp":
                StringBuilder list = new StringBuilder().append(pictures.size()).append('\r');
                pictures.keySet().forEach(name -> list.append(name).append('\r'));
                reply = list.toString();
                break;
            case "/net/get.asp":
                byte[] picture = find(query.get("n"));
                if (picture != null) {
                    send(exchange, picture);
                    return;
                }
                reply = "NOK";
                break;
            case "/net/post.asp":
                reply = post(query);
                break;
            case "/net/checkName.asp":
                reply = find(query.get("n")) != null ? "NOK" : "OK";
                break;
            case "/net/put.asp":
                pictures.put(query.get("n"), body);
                reply = "OK";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        send(exchange, reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    byte[] find(String name) {
        for (Map.Entry<String, byte[]> entry : pictures.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Keeps the score, giving a user id when none is sent; answers its rank (from 0) and the top ten. */
    String post(Map<String, String> query) {
        String userId = query.containsKey("UID") ? query.get("UID") : Integer.toString(++lastUserId);
        int score = Integer.parseInt(query.get("score"));
        int rank = 0;
        while (rank < board.size() && Integer.parseInt(board.get(rank)[1]) >= score) {
            rank++;
        }
        board.add(rank, new String[] {userId, Integer.toString(score), query.getOrDefault("name", "")});
        StringBuilder reply = new StringBuilder(userId + "\r" + rank + "\r");
        for (String[] row : board.subList(0, Math.min(10, board.size()))) {
            reply.append(row[1]).append(' ').append(row[2]).append('\r');
        }
        return reply.toString();
    }

    static void send(HttpExchange exchange, byte[] reply) throws IOException {
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
