/*
 * Drives the launched MainActivity through its own screens with Screen's helpers, such as launch,
 * signUp, click, type, shown and toast. It also reaches the test server directly through
 * call(path, body, token) to make other users' rooms and messages, or to end a session behind the
 * app's back. Each test starts from its own unique name, so accounts made by different tests do
 * not clash on email or nickname.
 */
package kr.brivolor.isekaitalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 2, 3, 10 and 16: log in, register, home, settings, session. */
public class SessionTest extends Screen {
    @Test public void logInRemembersEmailAndShowsServerErrors() throws Exception {
        String name = unique();
        account(name);
        launch();
        // The wrong password reaches the server, so the toast must carry the server's own error
        // text word for word.
        logIn(name + "@mail.test", "wrong-password");
        assertEquals("이메일 또는 비밀번호가 올바르지 않습니다.", toast());
        // Ticking 아이디 저장 before the successful login is what the final relaunch checks: the email
        // field comes back filled in.
        click("아이디 저장");
        logIn(name + "@mail.test", "password1");
        assertTrue(shown().contains("[" + name + "]"));
        launch();
        assertEquals(name + "@mail.test", find(EditText.class, "이메일").getText().toString());
    }

    @Test public void registerKeepsDialogOnInvalidInput() throws Exception {
        launch();
        click("회원가입");
        type("이메일", "short@mail.test");
        // Seven characters is one short of the eight the form asks for, so 가입 is refused before
        // any request and the dialog must stay open.
        type("비밀번호 (8자 이상)", "1234567");
        type("유저 닉네임 (1~30자)", "short");
        click("가입");
        assertEquals("이메일, 비밀번호 8자 이상, 닉네임 1~30자를 입력해 주세요.", toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click("취소");
        String name = signUp();
        assertTrue(shown().contains("기본 캐릭터\n[" + name + "]"));
    }

    @Test public void homeListsJoinedAndOpenRoomsAndPolls() throws Exception {
        String other = unique();
        // Another account makes a public room that the new user never joins, so the home screen
        // must list it under open rooms with one member.
        call("/api/rooms", "{\"title\":\"광장 " + other + "\",\"isPublic\":true}", account(other));
        launch();
        signUp();
        String room = new JSONObject(call("/api/rooms", "{\"title\":\"내 방\"}", app.token)).getString("id");
        call("/api/rooms/" + room + "/messages", "{\"clientId\":\"a\",\"text\":\"첫 메시지\"}", app.token);
        click("연결됨");
        settle();
        assertTrue(shown().contains("내 방\n퇴장\n🔒 비공개방\n첫 메시지"));
        assertTrue(shown().contains("광장 " + other + "\n공개방\n1명 참여 중"));
        call("/api/rooms/" + room + "/messages", "{\"clientId\":\"b\",\"text\":\"새 메시지\"}", app.token);
        // No click comes before this check, so the second message must appear through the home
        // screen's own polling within the passed time.
        pass(3500);
        assertTrue(shown().contains("내 방\n퇴장\n🔒 비공개방\n새 메시지"));
    }

    @Test public void settingsRenameAndLogOut() throws Exception {
        launch();
        signUp();
        click("설정");
        click("유저 닉네임 변경");
        String renamed = unique();
        type("1~30자", renamed);
        click("확인");
        settle();
        assertTrue(shown().startsWith("이세계톡\n새로고침\n연결됨\n" + renamed + "\n"));
        // Kept before 로그아웃, because the snapshot call below uses it to prove the server no longer
        // accepts the token.
        String token = app.token;
        click("로그아웃");
        settle();
        assertTrue(shown().contains("회원가입"));
        try {
            call("/api/snapshot", null, token);
            fail();
        } catch (ApiClient.Failure expected) {
            assertEquals(401, expected.status);
        }
    }

    @Test public void expiredTokenLogsOut() throws Exception {
        launch();
        signUp();
        // Ends the token on the server only; the app must notice on a later request within the
        // passed time.
        call("/api/logout", "{}", app.token);
        pass(3500);
        assertEquals("로그인이 만료되었습니다. 다시 로그인해 주세요.", toast());
        assertTrue(shown().contains("회원가입"));
    }

    @Test public void backClosesRoomThenTabThenLeaves() throws Exception {
        launch();
        signUp();
        call("/api/rooms", "{\"title\":\"뒤로 방\"}", app.token);
        click("연결됨");
        settle();
        click("뒤로 방");
        settle();
        // Room ids begin with "r", so this checks that the tapped room is now open.
        assertEquals("r", app.roomId.substring(0, 1));
        // Each back press undoes one level: first the open room, then the 친구 tab, and only the
        // third press finishes the activity.
        app.onBackPressed();
        settle();
        click("친구");
        assertTrue(shown().contains("친구 요청"));
        app.onBackPressed();
        assertTrue(shown().contains("참여 중인 채팅방"));
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
