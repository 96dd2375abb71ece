// Stand-in for the game server, which is not rebuilt here: a console program that listens on
// 127.0.0.1:6311 (setting game.port) and speaks TaurusClient's wire format. It decides nothing
// about the game. It reads lines from standard input:
//   CMD {json}        pushes event CMD with that param to every connected client
//   reply CMD {json}  answers request CMD with that param from then on (by default {})
//   wait CMD          blocks until a request CMD arrives
//   sleep MS          pauses
//   # ...             a comment
// and prints every request it receives as one line: game id, command, param as JSON.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer implements AutoCloseable {

    private final ServerSocket server;
    private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<JsonObject> requests = new ArrayList<>();

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "game-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "game-server-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            clients.add(out);
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                String cmd = request.get("cmd").getAsString();
                System.out.println(request.get("gameId").getAsString() + " " + cmd + " " + request.get("param"));
                JsonObject answer = new JsonObject();
                answer.add("id", request.get("id"));
                answer.addProperty("cmd", cmd);
                answer.add("param", JsonParser.parseString(replies.getOrDefault(cmd, "{}")));
                synchronized (out) {
                    out.println(answer);
                }
                synchronized (requests) {
                    requests.add(request);
                    requests.notifyAll();
                }
            }
            clients.remove(out);
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Pushes event cmd with param json to every connected client. */
    public void push(String cmd, String json) {
        JsonObject event = new JsonObject();
        event.addProperty("cmd", cmd);
        event.add("param", JsonParser.parseString(json));
        for (PrintWriter out : clients) {
            synchronized (out) {
                out.println(event);
            }
        }
    }

    /** Answers request cmd with param json from now on. */
    public void reply(String cmd, String json) {
        replies.put(cmd, json);
    }

    /**
     * Takes the first request cmd, from the client with that game id (any when null), not taken
     * yet, waiting up to timeoutMs for it; null if none came.
     */
    public JsonObject waitFor(String gameId, String cmd, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (JsonObject request : requests) {
                    if (request.get("cmd").getAsString().equals(cmd)
                            && (gameId == null || request.get("gameId").getAsString().equals(gameId))) {
                        requests.remove(request);
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        GameServer gameServer = new GameServer(Integer.getInteger("game.port", 6311));
        System.out.println("game server stand-in on 127.0.0.1:" + gameServer.server.getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            String[] parts = line.split("\\s+", 3);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            } else if (parts[0].equals("reply")) {
                gameServer.reply(parts[1], parts.length > 2 ? parts[2] : "{}");
            } else if (parts[0].equals("wait")) {
                gameServer.waitFor(null, parts[1], Long.MAX_VALUE / 2);
            } else if (parts[0].equals("sleep")) {
                Thread.sleep(Long.parseLong(parts[1]));
            } else {
                String[] event = line.split("\\s+", 2);
                gameServer.push(event[0], event.length > 1 ? event[1] : "{}");
            }
        }
        // keeps serving once standard input ends, until the process is stopped
        Thread.currentThread().join();
    }
}
