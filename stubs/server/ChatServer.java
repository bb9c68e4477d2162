/*
 * Stand-in for the chat server that 이세계톡 talks to (MainActivity.SERVER), which can't be had
 * here. A small working server on 127.0.0.1 with its state in memory: accounts and tokens,
 * characters and their images, friends, rooms, messages, read marks and typing. It answers the
 * calls the app makes, with the fields the app reads. Started by the tests and by the start.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer {
    static final Set<String> KINDS = Set.of("base", "typing", "neutral", "happy", "sad", "angry", "surprised");

    static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    static final class User {
        String id, email, password, name, characterId;
        final Set<String> friends = new LinkedHashSet<>(), requests = new LinkedHashSet<>();
    }

    static final class Character {
        String id, owner, name;
        long revision = 1;
        final Map<String, byte[]> assets = new LinkedHashMap<>();
    }

    static final class Member {
        String characterId = "", readId = "", lastActivity = Instant.now().toString();
        boolean typing;
    }

    static final class Room {
        String id, title;
        boolean direct, isPublic;
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
    }

    static ChatServer running;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Character> characters = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    int sequence;

    /** Starts one server per JVM at the origin's port; a second call returns the running one. */
    public static synchronized ChatServer start(String origin) throws IOException {
        if (running != null) return running;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(origin).getPort()), 0);
        ChatServer server = new ChatServer();
        http.createContext("/", server::handle);
        http.start();
        return running = server;
    }

    String next(String head) { return head + (++sequence); }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            Object answer;
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), path,
                        header == null ? "" : header.replaceFirst("^Bearer ", ""), body);
            }
            if (answer instanceof byte[]) {
                reply = (byte[]) answer;
                if (reply.length > 3 && reply[0] == 'G' && reply[1] == 'I' && reply[2] == 'F') type = "image/gif";
                else type = "image/png";
            } else reply = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = ("{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception broken) {
            status = 400;
            reply = "{\"error\":\"잘못된 요청입니다.\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(reply); }
    }

    Object route(String method, String path, String token, JSONObject body) throws Exception {
        if (method.equals("POST") && path.equals("/api/register")) return register(body);
        if (method.equals("POST") && path.equals("/api/login")) return login(body);
        User me = users.get(tokens.get(token));
        if (me == null) throw new Refusal(401, "로그인이 필요합니다.");
        String[] parts = path.substring(1).split("/");
        if (method.equals("GET") && path.equals("/api/snapshot")) return snapshot(me);
        if (method.equals("GET") && parts.length == 5 && parts[1].equals("character-assets")) {
            Character character = characters.get(parts[3]);
            byte[] bytes = character == null || !character.owner.equals(parts[2]) ? null : character.assets.get(parts[4]);
            if (bytes == null) throw new Refusal(404, "이미지가 없습니다.");
            return bytes;
        }
        if (!method.equals("POST")) throw new Refusal(404, "없는 요청입니다.");
        JSONObject done = new JSONObject();
        switch (path) {
            case "/api/logout": tokens.remove(token); return done;
            case "/api/profile": me.name = nickname(body.optString("name"), me); return done;
            case "/api/friends/request": {
                User target = null;
                for (User user : users.values()) if (user.name.equals(body.optString("id"))) target = user;
                if (target == null) throw new Refusal(404, "해당 닉네임의 유저가 없습니다.");
                if (target == me || me.friends.contains(target.id)) throw new Refusal(409, "이미 친구이거나 자기 자신입니다.");
                target.requests.add(me.id);
                return done;
            }
            case "/api/friends/accept": {
                User requester = users.get(body.optString("id"));
                if (requester == null || !me.requests.remove(requester.id)) throw new Refusal(404, "받은 친구 요청이 없습니다.");
                me.friends.add(requester.id);
                requester.friends.add(me.id);
                requester.requests.remove(me.id);
                return done;
            }
            case "/api/characters": newCharacter(me, name(body.optString("name"))); return done;
            case "/api/characters/default": me.characterId = own(me, body.optString("characterId")).id; return done;
            case "/api/rooms": return new JSONObject().put("id", createRoom(me, body).id);
            default:
        }
        if (parts.length == 4 && parts[1].equals("characters")) {
            Character character = own(me, parts[2]);
            if (parts[3].equals("name")) character.name = name(body.optString("name"));
            else if (parts[3].equals("asset")) {
                String kind = body.optString("kind");
                if (!KINDS.contains(kind)) throw new Refusal(400, "알 수 없는 감정입니다.");
                if (body.isNull("base64")) character.assets.remove(kind);
                else character.assets.put(kind, Base64.getDecoder().decode(body.getString("base64")));
            } else throw new Refusal(404, "없는 요청입니다.");
            character.revision++;
            return done;
        }
        if (parts.length == 4 && parts[1].equals("rooms")) return room(me, rooms.get(parts[2]), parts[3], body);
        throw new Refusal(404, "없는 요청입니다.");
    }

    JSONObject register(JSONObject body) throws Exception {
        String email = body.optString("email").trim();
        if (email.isEmpty() || body.optString("password").length() < 8)
            throw new Refusal(400, "이메일과 8자 이상의 비밀번호를 입력해 주세요.");
        for (User user : users.values()) if (user.email.equalsIgnoreCase(email)) throw new Refusal(409, "이미 가입된 이메일입니다.");
        User user = new User();
        user.id = next("u");
        user.name = nickname(body.optString("name"), user);
        user.email = email;
        user.password = body.optString("password");
        users.put(user.id, user);
        user.characterId = newCharacter(user, "기본 캐릭터").id;
        return session(user);
    }

    JSONObject login(JSONObject body) throws Exception {
        for (User user : users.values())
            if (user.email.equalsIgnoreCase(body.optString("email").trim()) && user.password.equals(body.optString("password")))
                return session(user);
        throw new Refusal(401, "이메일 또는 비밀번호가 올바르지 않습니다.");
    }

    JSONObject session(User user) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id);
        return new JSONObject().put("token", token);
    }

    String name(String value) throws Exception {
        value = value.trim();
        if (value.isEmpty() || value.length() > 30) throw new Refusal(400, "이름은 1~30자로 입력해 주세요.");
        return value;
    }

    String nickname(String value, User self) throws Exception {
        value = name(value);
        for (User user : users.values()) if (user != self && user.name.equals(value)) throw new Refusal(409, "이미 사용 중인 닉네임입니다.");
        return value;
    }

    Character newCharacter(User owner, String name) {
        Character character = new Character();
        character.id = next("c");
        character.owner = owner.id;
        character.name = name;
        characters.put(character.id, character);
        return character;
    }

    Character own(User me, String id) throws Exception {
        Character character = characters.get(id);
        if (character == null || !character.owner.equals(me.id)) throw new Refusal(404, "내 캐릭터가 아닙니다.");
        return character;
    }

    Room createRoom(User me, JSONObject body) throws Exception {
        Room room = new Room();
        room.id = next("r");
        room.title = name(body.optString("title"));
        room.direct = body.optBoolean("direct");
        room.isPublic = !room.direct && body.optBoolean("isPublic");
        room.members.put(me.id, new Member());
        JSONArray friendIds = body.optJSONArray("friendIds");
        for (int i = 0; friendIds != null && i < friendIds.length(); i++) {
            if (!me.friends.contains(friendIds.getString(i))) throw new Refusal(403, "친구만 초대할 수 있습니다.");
            room.members.put(friendIds.getString(i), new Member());
        }
        rooms.put(room.id, room);
        return room;
    }

    Object room(User me, Room room, String action, JSONObject body) throws Exception {
        if (room == null) throw new Refusal(404, "채팅방이 없습니다.");
        JSONObject done = new JSONObject();
        if (action.equals("join")) {
            if (room.direct || !room.isPublic) throw new Refusal(403, "비공개방은 참여자의 초대가 필요합니다.");
            if (room.members.putIfAbsent(me.id, new Member()) == null) notice(room, me.name + "님이 참여했습니다.");
            return done;
        }
        Member member = room.members.get(me.id);
        if (member == null) throw new Refusal(403, "참여 중인 채팅방이 아닙니다.");
        switch (action) {
            case "leave":
                room.members.remove(me.id);
                if (room.members.isEmpty()) rooms.remove(room.id);
                else notice(room, me.name + "님이 나갔습니다.");
                return done;
            case "invite": {
                User friend = users.get(body.optString("id"));
                if (friend == null || !me.friends.contains(friend.id)) throw new Refusal(403, "친구만 초대할 수 있습니다.");
                if (room.members.putIfAbsent(friend.id, new Member()) == null)
                    notice(room, me.name + "님이 " + friend.name + "님을 초대했습니다.");
                return done;
            }
            case "visibility":
                if (room.direct) throw new Refusal(400, "개인 대화는 공개할 수 없습니다.");
                room.isPublic = body.getBoolean("isPublic");
                return done;
            case "character": member.characterId = own(me, body.optString("characterId")).id; return done;
            case "read": member.readId = body.optString("messageId"); return done;
            case "typing":
                member.typing = body.optBoolean("active");
                member.lastActivity = Instant.now().toString();
                return done;
            case "messages": {
                String text = body.optString("text");
                if (text.trim().isEmpty() || text.length() > 10000) throw new Refusal(400, "메시지는 1~10000자로 입력해 주세요.");
                String clientId = body.optString("clientId");
                for (JSONObject stored : room.messages)
                    if (!clientId.isEmpty() && clientId.equals(stored.optString("clientId"))) return new JSONObject().put("id", stored.getString("id"));
                JSONObject message = message(room, me.id, characterOf(me, member), text, false)
                        .put("emotion", body.optString("emotion", "neutral")).put("clientId", clientId);
                member.typing = false;
                member.lastActivity = message.getString("at");
                return new JSONObject().put("id", message.getString("id"));
            }
            default: throw new Refusal(404, "없는 요청입니다.");
        }
    }

    String characterOf(User user, Member member) {
        return member.characterId.isEmpty() || !characters.containsKey(member.characterId) ? user.characterId : member.characterId;
    }

    void notice(Room room, String text) throws Exception { message(room, "", "", text, true).put("emotion", "neutral"); }

    JSONObject message(Room room, String userId, String characterId, String text, boolean system) throws Exception {
        JSONObject message = new JSONObject().put("id", next("m")).put("userId", userId).put("characterId", characterId)
                .put("text", text).put("at", Instant.now().toString()).put("system", system);
        room.messages.add(message);
        return message;
    }

    JSONObject person(User user, String characterId) throws Exception {
        Character character = characters.get(characterId);
        return new JSONObject().put("id", user.id).put("name", user.name).put("userName", user.name)
                .put("characterId", character.id).put("characterName", character.name)
                .put("avatarKinds", new JSONArray(character.assets.keySet())).put("avatarRevision", character.revision);
    }

    JSONObject snapshot(User me) throws Exception {
        JSONArray owned = new JSONArray(), friends = new JSONArray(), requests = new JSONArray();
        JSONArray joined = new JSONArray(), open = new JSONArray();
        for (Character character : characters.values())
            if (character.owner.equals(me.id))
                owned.put(new JSONObject().put("id", character.id).put("name", character.name)
                        .put("isDefault", character.id.equals(me.characterId))
                        .put("kinds", new JSONArray(character.assets.keySet())).put("revision", character.revision));
        for (String id : me.friends) friends.put(new JSONObject().put("id", id).put("name", users.get(id).name));
        for (String id : me.requests) requests.put(new JSONObject().put("id", id).put("name", users.get(id).name));
        for (Room room : rooms.values()) {
            Member mine = room.members.get(me.id);
            if (mine == null) {
                if (!room.direct) open.put(new JSONObject().put("id", room.id).put("title", room.title)
                        .put("isPublic", room.isPublic).put("memberCount", room.members.size()));
                continue;
            }
            JSONArray members = new JSONArray();
            for (Map.Entry<String, Member> entry : room.members.entrySet()) {
                User user = users.get(entry.getKey());
                members.put(person(user, characterOf(user, entry.getValue())).put("typing", entry.getValue().typing)
                        .put("lastActivity", entry.getValue().lastActivity).put("blocked", false));
            }
            int unread = 0;
            for (JSONObject message : room.messages) {
                if (message.getString("id").equals(mine.readId)) unread = 0;
                else if (!message.getBoolean("system") && !message.getString("userId").equals(me.id)) unread++;
            }
            joined.put(new JSONObject().put("id", room.id).put("title", room.title).put("direct", room.direct)
                    .put("isPublic", room.isPublic).put("unread", unread)
                    .put("messages", new JSONArray(room.messages)).put("members", members));
        }
        return new JSONObject().put("serverTime", Instant.now().toString()).put("me", person(me, me.characterId))
                .put("characters", owned).put("friends", friends).put("requests", requests)
                .put("rooms", joined).put("openRooms", open);
    }
}
