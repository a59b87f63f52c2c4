// Stand-in for the group server https://locus.app.example:4000 (wss://.../websocket, /location,
// /audio, /user): relays members' locations and voice messages to the other members of a group.
package stub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class GroupServer extends Dispatcher {
    /** One joined socket: which group it is in and as which user. */
    private static final class Member {
        final WebSocket socket;
        final String groupId;
        final String userId;

        Member(WebSocket socket, String groupId, String userId) {
            this.socket = socket;
            this.groupId = groupId;
            this.userId = userId;
        }
    }

    /** userId -> userName. */
    private final Map<String, String> names = new ConcurrentHashMap<>();
    /** Joined sockets, in the order they joined. */
    private final List<Member> members = new CopyOnWriteArrayList<>();

    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // The first text of a socket is its join line "groupId|userId|userName".
            if (find(webSocket) != null) return;
            String[] parts = text.split("\\|", 3);
            if (parts.length < 3) return;
            names.put(parts[1], parts[2]);
            members.add(new Member(webSocket, parts[0], parts[1]));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            leave(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            leave(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            leave(webSocket);
        }
    };

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String route = request.getMethod() + " " + url.encodedPath();
        switch (route) {
            case "GET /websocket":
                return new MockResponse().withWebSocketUpgrade(listener);
            case "POST /location": {
                Map<String, String> form = parseForm(request.getBody().readUtf8());
                String userId = form.get("userId");
                String text = userId + "|" + nameOf(userId) + "|"
                        + form.get("lon") + "," + form.get("lat") + "," + form.get("acc");
                for (Member m : others(form.get("groupId"), userId)) {
                    m.socket.send(text);
                }
                return ok("ok");
            }
            case "POST /audio": {
                String userId = url.queryParameter("userId");
                ByteString audio = request.getBody().readByteString();
                String text = userId + "|" + nameOf(userId);
                for (Member m : others(url.queryParameter("groupId"), userId)) {
                    synchronized (m.socket) { // keep each text next to its audio
                        m.socket.send(text);
                        m.socket.send(audio);
                    }
                }
                return ok("ok");
            }
            case "GET /user": {
                String groupId = url.queryParameter("groupId");
                Set<String> userIds = new LinkedHashSet<>();
                for (Member m : members) {
                    if (m.groupId.equals(groupId)) userIds.add(m.userId);
                }
                List<String> list = new ArrayList<>();
                for (String userId : userIds) list.add(nameOf(userId));
                return ok(new Gson().toJson(list)).setHeader("Content-Type", "application/json; charset=utf-8");
            }
            case "POST /user": {
                Map<String, String> form = parseForm(request.getBody().readUtf8());
                String userId = form.get("userId");
                String userName = form.get("userName");
                if (userId != null && userName != null) names.put(userId, userName);
                return ok("ok");
            }
            default:
                return new MockResponse().setResponseCode(404).setBody("not found");
        }
    }

    /** The current name of a user (its id when it never gave one). */
    public String nameOf(String userId) {
        String name = names.get(userId);
        return name != null ? name : userId;
    }

    /** Closes every joined socket from the server side. */
    public void closeAll() {
        for (Member m : members) {
            m.socket.close(1001, null);
        }
    }

    private List<Member> others(String groupId, String userId) {
        List<Member> result = new ArrayList<>();
        for (Member m : members) {
            if (m.groupId.equals(groupId) && !m.userId.equals(userId)) result.add(m);
        }
        return result;
    }

    private Member find(WebSocket socket) {
        for (Member m : members) {
            if (m.socket == socket) return m;
        }
        return null;
    }

    private void leave(WebSocket socket) {
        Member m = find(socket);
        if (m != null) members.remove(m);
    }

    private static MockResponse ok(String body) {
        return new MockResponse().setResponseCode(200).setBody(body);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(decode(key), decode(value));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
