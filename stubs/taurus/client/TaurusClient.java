// Stand-in for the framework's game client over a real TCP connection. Wire format: one JSON
// object a line, UTF-8.
//   request:  {"id":N,"gameId":"cm1001","cmd":"1002","param":{...}}
//   answer:   {"id":N,"cmd":"1002","param":{...}}    handed to the callback given to send
//   event:    {"cmd":"811","param":{...}}            no id; handed to the "onevent" listeners as "msg"
// What arrives is queued and handed on in NetManager.processEvents().
package taurus.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.util.ICallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TaurusClient {

    public enum ConnectionProtocol {
        Tcp
    }

    private final String host;
    private final int port;
    private final String gameId;
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private final Map<Integer, ICallback<MessageResponse>> callbacks = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private volatile Socket socket;
    private volatile PrintWriter out;
    private String session;

    public TaurusClient(String address, String gameId, ConnectionProtocol protocol) {
        int colon = address.lastIndexOf(':');
        this.host = address.substring(0, colon);
        this.port = Integer.parseInt(address.substring(colon + 1));
        this.gameId = gameId;
    }

    public void connect() {
        try {
            Socket connection = new Socket(host, port);
            out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8), true);
            socket = connection;
            Thread reader = new Thread(() -> read(connection), "client-" + gameId);
            reader.setDaemon(true);
            reader.start();
            fire("connect", null);
        } catch (IOException e) {
            fire("connect", null);
        }
    }

    private void read(Socket connection) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                TObject json = TObject.newFromJsonData(line);
                Message message = new Message();
                message.command = json.getString("cmd");
                message.param = json.getTObject("param");
                Integer id = json.getInt("id");
                if (id == null) {
                    fire("onevent", message);
                } else {
                    ICallback<MessageResponse> callback = callbacks.remove(id);
                    MessageResponse response = new MessageResponse();
                    response.messageData = message;
                    if (callback != null) {
                        NetManager.post(() -> callback.action(response));
                    }
                }
            }
        } catch (IOException e) {
            // the connection is gone; closing the reader closed it, and isConnected() tells it
        }
    }

    private void fire(String name, Message message) {
        Event event = new Event();
        event.setParameter("msg", message);
        NetManager.post(() -> {
            for (IEventListener listener : listeners.getOrDefault(name, List.of())) {
                NetManager.run(() -> listener.handleEvent(event));
            }
        });
    }

    public boolean isConnected() {
        Socket connection = socket;
        return connection != null && !connection.isClosed();
    }

    public void killConnection() {
        try {
            Socket connection = socket;
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public void addEventListener(String name, IEventListener listener) {
        listeners.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void send(String cmd, ITObject params, ICallback<MessageResponse> callback) {
        int id = lastId.incrementAndGet();
        callbacks.put(id, callback);
        JsonObject request = new JsonObject();
        request.addProperty("id", id);
        request.addProperty("gameId", gameId);
        request.addProperty("cmd", cmd);
        request.add("param", JsonParser.parseString(params.toJson()));
        PrintWriter writer = out;
        if (writer != null) {
            synchronized (writer) {
                writer.println(request);
            }
        }
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getGameID() {
        return gameId;
    }
}
