/*
 * A STAND-IN for the account stats server, which is a game's server and is not rebuilt here. It serves what
 * core/GamesAPI.kt and core/GamesAccount.kt call (../shared STATS-SERVER.md) on loopback, holding accounts,
 * sessions and events in memory, and really folds each account's accepted events into per-game summaries.
 *   Run:   java stubs/stubs/StatsServer.java PORT user:password ...      (then -Dstevesgames.origin=http://127.0.0.1:PORT)
 *   Tests: StatsServer s = new StatsServer(0, Map.of("steve", "secret")).start(); s.port(); s.stop();
 * Endpoints under /api/stats/v1: POST /auth/login, GET /auth/session, POST /auth/logout, POST /events/batch,
 * GET /games/{id}/summary, DELETE /auth/account (the account, its sessions and its events).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class StatsServer {
    static final Set<String> GAMES = Set.of("5carddraw", "2048", "reversi", "sudoku", "texas-holdem", "superasteroids",
        "space-invaders", "galaga", "tetris", "pacman", "snake", "sokoban", "missile-command", "crowns", "path", "binary");
    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>(); // session -> {user, csrf}
    private final Map<String, LinkedHashMap<String, Map<String, Object>>> events = new HashMap<>(); // user -> eventId -> event
    private int eventsReceived;

    public StatsServer(int port, Map<String, String> users) throws IOException {
        passwords.putAll(users);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/stats/v1/", this::handle);
    }

    public StatsServer start() { server.start(); return this; }
    public void stop() { server.stop(0); }
    public int port() { return server.getAddress().getPort(); }
    /** Events posted to /events/batch so far, resent ones included. */
    public synchronized int eventsReceived() { return eventsReceived; }

    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        StatsServer s = new StatsServer(Integer.parseInt(args[0]), users).start();
        System.out.println("Stats stand-in on http://127.0.0.1:" + s.port() + "/api/stats/v1 for " + users.keySet());
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath().substring("/api/stats/v1".length()), method = x.getRequestMethod();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/auth/login") && method.equals("POST")) {
                Map<?, ?> in = (Map<?, ?>) new Json(body).value();
                String user = String.valueOf(in.get("username"));
                if (!Objects.equals(passwords.get(user), in.get("password"))) { send(x, 401, error("Incorrect username or password.")); return; }
                String session = UUID.randomUUID().toString(), csrf = UUID.randomUUID().toString();
                sessions.put(session, new String[] {user, csrf});
                x.getResponseHeaders().add("Set-Cookie", "gst_session=" + session + "; Path=/; HttpOnly");
                x.getResponseHeaders().add("Set-Cookie", "gst_csrf=" + csrf + "; Path=/");
                send(x, 200, Map.of("account", identity(user)));
                return;
            }
            String[] session = sessions.get(cookie(x, "gst_session"));
            if (session == null || !passwords.containsKey(session[0])) { send(x, 401, error("Please sign in again.")); return; }
            if (!method.equals("GET") && !session[1].equals(x.getRequestHeaders().getFirst("X-CSRF-Token"))) { send(x, 403, error("Missing CSRF token.")); return; }
            String user = session[0];
            LinkedHashMap<String, Map<String, Object>> mine = events.computeIfAbsent(user, u -> new LinkedHashMap<>());
            if (path.equals("/auth/session") && method.equals("GET")) send(x, 200, Map.of("account", identity(user)));
            else if (path.equals("/auth/logout") && method.equals("POST")) { sessions.remove(cookie(x, "gst_session")); send(x, 200, Map.of()); }
            else if (path.equals("/auth/account") && method.equals("DELETE")) {
                passwords.remove(user);
                events.remove(user);
                sessions.values().removeIf(s -> s[0].equals(user));
                send(x, 200, Map.of("deleted", true));
            } else if (path.equals("/events/batch") && method.equals("POST")) {
                List<?> batch = (List<?>) ((Map<?, ?>) new Json(body).value()).get("events");
                if (batch.size() > 100) { send(x, 400, error("At most 100 events a batch.")); return; }
                List<Object> results = new ArrayList<>();
                for (Object o : batch) {
                    Map<String, Object> e = cast(o);
                    eventsReceived++;
                    String id = String.valueOf(e.get("eventId")), reason = null;
                    if (!GAMES.contains(e.get("gameId"))) reason = "Unknown game.";
                    else if (!(e.get("eventType") instanceof String) || !(e.get("metrics") instanceof Map)) reason = "Malformed event.";
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("eventId", id);
                    r.put("status", reason != null ? "rejected" : mine.containsKey(id) ? "already-accepted" : "accepted");
                    if (reason != null) r.put("reason", reason); else mine.putIfAbsent(id, e);
                    results.add(r);
                }
                send(x, 200, Map.of("results", results));
            } else if (path.matches("/games/[^/]+/summary") && method.equals("GET")) {
                String game = path.split("/")[2];
                Map<String, Double> summary = new TreeMap<>();
                for (Map<String, Object> e : mine.values()) if (game.equals(e.get("gameId"))) fold(summary, cast(e.get("metrics")));
                send(x, 200, Map.of("metrics", summary));
            } else send(x, 404, error("Not found."));
        } catch (RuntimeException bad) {
            send(x, 400, error("Bad request."));
        } finally {
            x.close();
        }
    }

    /** STATS-SERVER.md's fold: masks OR, best times and bestFinish the smaller, score/best/highest/largest/longest the larger, finishes the latest, the rest summed. */
    static void fold(Map<String, Double> summary, Map<String, Object> metrics) {
        for (Map.Entry<String, Object> m : metrics.entrySet()) {
            if (!(m.getValue() instanceof Number n)) continue;
            String k = m.getKey();
            double v = n.doubleValue();
            Double old = summary.get(k);
            summary.put(k, old == null ? v
                : k.contains("Mask") ? (double) (old.longValue() | (long) v)
                : k.startsWith("bestTime") || k.equals("bestFinish") ? Math.min(old, v)
                : k.equals("score") || k.matches("(best|highest|largest|longest).*") ? Math.max(old, v)
                : k.equals("finalFinish") || k.equals("opponentCount") ? v
                : old + v);
        }
    }

    private static Map<String, Object> identity(String user) {
        return Map.of("id", UUID.nameUUIDFromBytes(("stats:" + user).getBytes(StandardCharsets.UTF_8)).toString(), "displayName", user);
    }

    private static Map<String, Object> error(String message) { return Map.of("error", message); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    private static String cookie(HttpExchange x, String name) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String pair : header.split(";"))
                if (pair.trim().startsWith(name + "=")) return pair.trim().substring(name.length() + 1);
        return null;
    }

    private static void send(HttpExchange x, int status, Object json) throws IOException {
        byte[] bytes = write(json, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }

    private static StringBuilder write(Object o, StringBuilder b) {
        if (o instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) { write(String.valueOf(e.getKey()), b.append(sep)).append(':'); write(e.getValue(), b); sep = ","; }
            return b.append(m.isEmpty() ? "{}" : "}");
        }
        if (o instanceof List<?> l) {
            String sep = "[";
            for (Object v : l) { write(v, b.append(sep)); sep = ","; }
            return b.append(l.isEmpty() ? "[]" : "]");
        }
        if (o instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"');
        }
        if (o instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15) return b.append(d.longValue());
        return b.append(o);
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    private static final class Json {
        private final String s;
        private int i;
        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (eat('}')) return m;
                do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (eat(']')) return l;
                do { l.add(value()); ws(); } while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.parseDouble(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    default -> b.append(c);
                }
            }
            return b.toString();
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("expected " + c + " at " + i); }
    }
}
