/*
 * Selection rules for the chat screen, with no Android dependency. They decide which message each
 * user's bubble shows, whether a character still counts as talking and which peers appear.
 * latest() and active() keep, for each user, the last message written as that user's
 * representative character or with an empty character id, and active() also drops expired ones.
 * peers() ranks presence entries by recent activity and keeps at most five. Message and Peer are
 * immutable holders.
 */
package kr.brivolor.isekaitalk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ChatRules {
    public static final long TALK_MS = 6_000L;
    public static final long BUBBLE_MS = 40_000L;

    public static boolean speaking(Message message, long now) {
        // Example: a message at 10,000 ms is speaking through now 15,999 and not at 16,000; a null
        // message is not.
        return message != null && now - message.millis < TALK_MS;
    }

    public static Map<String, Message> latest(List<Message> messages, Map<String, String> representatives) {
        Map<String, Message> result = new LinkedHashMap<>();
        for (Message item : messages) {
            String characterId = representatives.get(item.userId);
            // Users with no representative are skipped, and an empty characterId matches any
            // character. Putting an existing key replaces the value but keeps its first position,
            // so the last match in list order wins.
            if (characterId != null && (item.characterId.isEmpty() || item.characterId.equals(characterId))) {
                result.put(item.userId, item);
            }
        }
        return result;
    }

    public static List<Peer> peers(List<Peer> presence, Map<String, Message> active, String ownUserId, long now) {
        Map<String, Peer> result = new LinkedHashMap<>();
        for (Peer peer : presence) {
            Message latest = active.get(peer.id);
            // Activity is the newer of the presence timestamp and the user's message time.
            long activity = Math.max(peer.activity, latest == null ? 0 : latest.millis);
            if (peer.id.equals(ownUserId)) {
                continue;
            }
            // A peer stays while typing, while active within the last 60 s, or while its message
            // is under 5 minutes old.
            if (peer.typing || now - activity < 60_000L
                    || latest != null && now - latest.millis < 300_000L) {
                result.put(peer.id, new Peer(peer.id, peer.typing, activity));
            }
        }
        List<Peer> list = new ArrayList<>(result.values());
        // reversed() flips the whole chain: highest activity first, ties by id descending.
        list.sort(Comparator.comparingLong((Peer peer) -> peer.activity)
                .thenComparing(peer -> peer.id).reversed());
        if (list.size() > 5) {
            list = new ArrayList<>(list.subList(0, 5));
        }
        // After trimming to the top five the list runs oldest to newest: activities 10, 50, 30
        // come out as 10, 30, 50.
        Collections.reverse(list);
        return list;
    }

    public static Map<String, Message> active(List<Message> messages, Map<String, String> representatives, long now) {
        Map<String, Message> result = new LinkedHashMap<>();
        for (Message message : messages) {
            String selected = representatives.get(message.userId);
            if (selected != null && (message.characterId.isEmpty() || message.characterId.equals(selected))) {
                result.put(message.userId, message);
            }
        }
        // Applied after one message per user is chosen, so a user whose chosen message fails gets
        // no entry. Example at now 100,000: millis 60,000 (age exactly 40 s) and 161,000 are
        // removed, 159,000 stays.
        result.entrySet().removeIf(e -> e.getValue().millis <= 0
                || now - e.getValue().millis >= BUBBLE_MS
                || now - e.getValue().millis < -60_000L);
        return result;
    }

    public static final class Message {
        public final String id;
        public final String userId;
        public final String characterId;
        public final String text;
        public final String at;
        public final long millis;
        public final String emotion;

        public Message(String id, String userId, String characterId, String text, String at, long millis, String emotion) {
            this.id = id;
            this.userId = userId;
            this.characterId = characterId;
            this.text = text;
            this.at = at;
            this.millis = millis;
            this.emotion = emotion;
        }
    }

    public static final class Peer {
        public final String id;
        public final boolean typing;
        public final long activity;

        public Peer(String id, boolean typing, long activity) {
            this.id = id;
            this.typing = typing;
            this.activity = activity;
        }
    }
}
