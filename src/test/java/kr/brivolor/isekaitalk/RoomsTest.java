/*
 * Walks through the room flows: creating, joining, sending, peers, typing, unread counts and the
 * ••• room menu, with a second account driven straight through the API as the other side. room
 * reads a room back from a given user's snapshot and returns null when that snapshot no longer
 * lists it; face reads which default emotion frames a character shows. The send test leaves and
 * rejoins from the server side to force a failed send and then a retry.
 */
package kr.brivolor.isekaitalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4, 5, 6, 11, 12 and 13: rooms, the chat screen, sending, room options. */
public class RoomsTest extends Screen {
    /** The emotion a character under root shows: the default frames' folder, or base. */
    static String face(View root) {
        // Takes the first DefaultEmotionDrawable found depth first; a character drawn any other
        // way counts as base.
        for (View view : views(root))
            if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof DefaultEmotionDrawable)
                return ((DefaultEmotionDrawable) ((ImageView) view).getDrawable()).directory;
        return "base";
    }

    static JSONObject room(String token, String id) throws Exception {
        JSONArray rooms = new JSONObject(call("/api/snapshot", null, token)).getJSONArray("rooms");
        for (int i = 0; i < rooms.length(); i++) if (rooms.getJSONObject(i).getString("id").equals(id)) return rooms.getJSONObject(i);
        return null;
    }

    @Test public void createRoomRefusesEmptyNameThenOpensIt() throws Exception {
        launch();
        signUp();
        click("＋");
        click("만들기");
        // An empty name is refused on the field itself, as an error on the 채팅방 이름 input.
        assertEquals("방 이름을 입력하세요.", find(EditText.class, "채팅방 이름").getError().toString());
        type("채팅방 이름", "새 방");
        click("공개방 (누구나 참여 가능)");
        click("만들기");
        settle();
        assertEquals("새 방  1명", app.mobileChat.roomTitle.getText().toString());
        assertTrue(room(app.token, app.roomId).getBoolean("isPublic"));
    }

    @Test public void joinPublicRoomAndRefusePrivateOne() throws Exception {
        String host = unique(), token = account(host);
        String open = new JSONObject(call("/api/rooms", "{\"title\":\"열린 " + host + "\",\"isPublic\":true}", token)).getString("id");
        call("/api/rooms", "{\"title\":\"닫힌 " + host + "\"}", token);
        launch();
        String me = signUp();
        click("닫힌 " + host);
        // The private room is listed, but clicking it gives the invitation toast instead of a
        // join.
        assertEquals("비공개방은 참여자의 초대가 필요합니다.", toast());
        click("열린 " + host);
        click("참여");
        settle();
        assertEquals(open, app.roomId);
        assertEquals("열린 " + host + "  2명", app.mobileChat.roomTitle.getText().toString());
        assertTrue(shown().contains(me + "님이 참여했습니다."));
        // The join notice is the first message stored in the room.
        assertEquals(me + "님이 참여했습니다.", room(token, open).getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    @Test public void sendShowsMessageWithEmotionAndRetriesWithSameClientId() throws Exception {
        launch();
        signUp();
        String id = new JSONObject(call("/api/rooms", "{\"title\":\"대화방\",\"isPublic\":true}", app.token)).getString("id");
        call("/api/rooms/" + id + "/join", "{}", account(unique()));
        app.openRoom(id);
        settle();
        app.input.setText("ㅠㅠ");
        // Typed text alone changes the own character: ㅠㅠ shows the sad frames before anything is
        // sent.
        assertEquals("default-frames/sad/", face(app.mobileChat.ownImage));
        // Slot 2 picks happy, which the server records as the sent message's emotion.
        app.emotion.setSelection(2);
        type("메시지 입력", "안녕하세요");
        app.send.performClick();
        settle();
        assertEquals("", app.input.getText().toString());
        // The log line must end with ': ' and the text, two spaces and an HH:MM time.
        assertTrue(shown().matches("(?s).*: 안녕하세요  \\d\\d:\\d\\d\n.*"));
        assertEquals("안녕하세요", app.mobileChat.ownText.getText().toString());
        JSONArray sent = room(app.token, id).getJSONArray("messages");
        assertEquals("happy", sent.getJSONObject(sent.length() - 1).getString("emotion"));
        app.emotion.setSelection(0);
        // Idling the looper lets the selection change take effect; the character then shows the
        // happy frames, the emotion just sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("default-frames/happy/", face(app.mobileChat.ownImage));

        // Leaving on the server side makes the next send fail, so the failure path can be checked.
        call("/api/rooms/" + id + "/leave", "{}", app.token);
        type("메시지 입력", "다시 보내기");
        app.send.performClick();
        settle();
        assertEquals("참여 중인 채팅방이 아닙니다.", toast());
        assertEquals("다시 보내기", app.input.getText().toString());
        // A failed send keeps the text and switches the button to 재전송, with the pending clientId
        // held in pendingId.
        assertEquals("재전송", app.send.getContentDescription().toString());
        String clientId = app.pendingId;
        call("/api/rooms/" + id + "/join", "{}", app.token);
        app.send.performClick();
        settle();
        int stored = 0;
        JSONArray messages = room(app.token, id).getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++)
            if (messages.getJSONObject(i).optString("clientId").equals(clientId)) stored++;
        // The retry reuses that clientId, and the room holds exactly one message carrying it.
        assertEquals(1, stored);
        assertEquals("", app.input.getText().toString());
    }

    @Test public void peersSeeMessagesAndTypingAndReadMarksClearUnread() throws Exception {
        String other = unique(), token = account(other);
        String id = new JSONObject(call("/api/rooms", "{\"title\":\"둘이서\",\"isPublic\":true}", token)).getString("id");
        launch();
        signUp();
        call("/api/rooms/" + id + "/join", "{}", app.token);
        call("/api/rooms/" + id + "/messages", "{\"clientId\":\"x\",\"text\":\"먼저 왔어요\",\"emotion\":\"happy\"}", token);
        click("연결됨");
        settle();
        // After 연결됨 and a settle, the room list counts the peer's message as one unread.
        assertTrue(shown().contains("공개방 · 안 읽음 1"));
        click("둘이서");
        settle();
        List<View> all = views(app.mobileChat.peers);
        assertTrue(all.stream().anyMatch(view -> view instanceof TextView
                && ((TextView) view).getText().toString().equals("먼저 왔어요")));
        call("/api/rooms/" + id + "/typing", "{\"active\":true}", token);
        // The peer's typing flag reaches the screen through polling, so 3.5 s of app time must
        // pass.
        pass(3500);
        assertEquals("default-frames/typing/", face(app.mobileChat.peers));
        type("메시지 입력", "입력 중");
        settle();
        String otherId = new JSONObject(call("/api/snapshot", null, token)).getJSONObject("me").getString("id");
        JSONArray members = room(token, id).getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (!members.getJSONObject(i).getString("id").equals(otherId)) assertTrue(members.getJSONObject(i).getBoolean("typing"));
        click("◀");
        settle();
        // Back on the list, the room's line runs title, 퇴장, 공개방 with no unread count after the
        // room was opened.
        assertTrue(shown().contains("둘이서\n퇴장\n공개방\n"));
    }

    @Test public void roomOptionsChangeCharacterInviteVisibilityAndLeave() throws Exception {
        String friend = unique(), token = account(friend);
        launch();
        String me = signUp();
        // The friend link is made through the API: a request by nickname, accepted by the friend
        // with the user's id.
        call("/api/friends/request", "{\"id\":\"" + friend + "\"}", app.token);
        String myId = new JSONObject(call("/api/snapshot", null, app.token)).getJSONObject("me").getString("id");
        call("/api/friends/accept", "{\"id\":\"" + myId + "\"}", token);
        call("/api/characters", "{\"name\":\"두번째\"}", app.token);
        String id = new JSONObject(call("/api/rooms", "{\"title\":\"옵션방\"}", app.token)).getString("id");
        app.openRoom(id);
        settle();
        click("•••");
        choose("이 방의 내 캐릭터 선택");
        choose("두번째");
        settle();
        // The chosen character's name heads the own name label.
        assertTrue(app.mobileChat.ownName.getText().toString().startsWith("두번째\n"));
        click("•••");
        choose("친구 초대");
        choose(friend);
        settle();
        assertEquals("초대했습니다.", toast());
        // The invitation adds the friend as a member, seen from the friend's snapshot.
        assertEquals(2, room(token, id).getJSONArray("members").length());
        click("•••");
        choose("공개방으로 변경");
        settle();
        assertTrue(room(app.token, id).getBoolean("isPublic"));
        click("•••");
        choose("타 유저 캐릭터 표시 옵션");
        assertEquals("타 유저 캐릭터 · 표시 옵션", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        click("취소");
        click("•••");
        choose("채팅방 나가기");
        click("나가기");
        settle();
        assertEquals("", app.roomId);
        // With no room open, roomId is empty, and the list still shows the room as public with one
        // member left.
        assertTrue(shown().contains("참여 중인 채팅방이 없습니다.") && shown().contains("옵션방\n공개방\n1명 참여 중"));
        String second = new JSONObject(call("/api/rooms", "{\"title\":\"퇴장방\"}", app.token)).getString("id");
        click("연결됨");
        settle();
        // The first 퇴장 is on the room's row, the second confirms; the room then vanishes from the
        // screen and from the snapshot.
        click("퇴장");
        click("퇴장");
        settle();
        assertFalse(shown().contains("퇴장방"));
        assertEquals(null, room(app.token, second));
    }
}
