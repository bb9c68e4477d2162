/*
 * Drives the app through the Screen helpers to check friends, characters, per-emotion images and
 * display options, comparing what the screen shows with the server's /api/snapshot answers and the
 * app's own fields. The image test feeds files in with pick, which expects the app to have just
 * started a document picker and answers it with a temp file built by image. pinch sends touch a
 * run of two-pointer events so the character editor sees a real gesture. Steps that reach the
 * server are mostly followed by settle before anything is asserted.
 */
package kr.brivolor.isekaitalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 7, 8, 9 and 14: friends, characters, images per emotion, display options. */
public class CharactersTest extends Screen {
    /**
     * Fills a bitmap with one opaque color and compresses it at quality 90, giving real JPEG or
     * PNG bytes of a known size, e.g. an 8×8 JPEG for the first upload or a 2049×4 PNG to cross
     * the width limit.
     */
    static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc3366);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    /** Opens 이미지 / 감정 등록 for the default character and picks the given kind's entry. */
    void imageMenu(String entry) throws Exception {
        // The default character's row carries the ✓ mark, so this always edits the default one;
        // entry must match the kind's current label, e.g. 기본 이미지 · 등록됨 once an image is stored.
        click("캐릭터 옵션");
        click("기본 캐릭터  ✓ 기본 캐릭터");
        choose("이미지 / 감정 등록");
        choose(entry);
    }

    /** The document picker hands back a file, as the user's choice. */
    void pick(byte[] content) throws Exception {
        // Only valid right after the app started the picker: it takes that pending intent, checks
        // it is an open-document request, and answers RESULT_OK with a file Uri holding content;
        // settle then lets the check or upload finish.
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File file = File.createTempFile("pick", ".img");
        Files.write(file.toPath(), content);
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    @Test public void friendsRequestAcceptAndDirectChat() throws Exception {
        // The asker's request is sent from the server side after sign-up, so it must appear under
        // 친구 with an accept entry; the target only has to exist for the nickname search.
        String asker = unique(), askerToken = account(asker), target = unique();
        account(target);
        launch();
        String me = signUp();
        call("/api/friends/request", "{\"id\":\"" + me + "\"}", askerToken);
        click("친구");
        click("＋");
        // A nickname no account has must be refused with a toast.
        type("유저 닉네임", "nobody-" + unique());
        click("확인");
        settle();
        assertEquals("해당 닉네임의 유저가 없습니다.", toast());
        click("＋");
        type("유저 닉네임", target);
        click("확인");
        settle();
        assertEquals("친구 요청을 보냈습니다.", toast());
        click(asker + " · 수락");
        settle();
        // Acceptance is checked from the asker's side: its snapshot friend list must now contain
        // the new user's name.
        assertTrue(new JSONObject(call("/api/snapshot", null, askerToken)).getJSONArray("friends").toString().contains(me));
        click(asker + " · 개인 대화");
        settle();
        // The direct chat opens as a room titled with the friend's name, holding both users.
        assertEquals(asker + "  2명", app.mobileChat.roomTitle.getText().toString());
    }

    @Test public void charactersAddChooseDefaultAndRename() throws Exception {
        launch();
        String me = signUp();
        click("캐릭터 옵션");
        click("＋");
        type("이름", "둘째");
        click("확인");
        settle();
        click("둘째");
        choose("기본 캐릭터로 선택");
        settle();
        // Once default, the row label gains the ✓ 기본 캐릭터 suffix, so the click needs the new label.
        click("둘째  ✓ 기본 캐릭터");
        choose("캐릭터 이름 변경");
        type("1~30자", "새 이름");
        click("확인");
        settle();
        assertTrue(shown().contains("새 이름  ✓ 기본 캐릭터"));
        click("채팅방");
        // The rooms screen lists the default character's name above the user's nickname in
        // brackets.
        assertTrue(shown().contains("새 이름\n[" + me + "]"));
    }

    @Test public void imagesAreCheckedUploadedShownAndRemoved() throws Exception {
        launch();
        signUp();
        imageMenu("기본 이미지 · 기본 팩 사용");
        choose("이미지 등록");
        pick(image(8, 8, Bitmap.CompressFormat.JPEG));
        assertEquals("선택한 이미지를 등록했습니다.", toast());
        // me supplies the user and character ids that form the asset path, and the avatarRevision
        // that becomes part of the image cache key.
        JSONObject me = new JSONObject(call("/api/snapshot", null, app.token)).getJSONObject("me");
        byte[] stored = new ApiClient(MainActivity.SERVER).request("GET", "/api/character-assets/" + me.getString("id")
                + "/" + me.getString("characterId") + "/base", null, app.token);
        // An 8×8 JPEG went in, yet the stored base image reads as PNG.
        assertTrue(GifInfo.isPng(stored));
        click("채팅방");
        settle();
        // Images are cached under the asset path plus ':' and the revision, so a new upload gets a
        // new key.
        assertTrue(app.images.containsKey("/api/character-assets/" + me.getString("id") + "/" + me.getString("characterId")
                + "/base:" + me.getLong("avatarRevision")));
        List<View> all = views(app.page);
        assertTrue(all.stream().anyMatch(view -> view instanceof ImageView
                && ((ImageView) view).getDrawable().getIntrinsicWidth() == 8));

        imageMenu("기본 이미지 · 등록됨");
        choose("이미지 등록 / 교체");
        // Bytes with a GIF signature that the app must turn down before upload, answering with the
        // GIF limits toast.
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', (byte) 0xa0, 0x0f, 1, 0, 0, 0, 0, 0x3b};
        pick(gif);
        assertEquals("GIF는 최대 2048×2048, 200프레임 및 실제 프레임 픽셀 합계 3000만 이하로 선택해 주세요.", toast());
        imageMenu("기본 이미지 · 등록됨");
        choose("이미지 등록 / 교체");
        // 2049 pixels wide is one past the 2048 limit.
        pick(image(2049, 4, Bitmap.CompressFormat.PNG));
        assertEquals("이미지는 최대 2048×2048로 선택해 주세요.", toast());
        imageMenu("기본 이미지 · 등록됨");
        choose("이미지 등록 / 교체");
        byte[] png = image(12, 12, Bitmap.CompressFormat.PNG);
        pick(png);
        long revision = new JSONObject(call("/api/snapshot", null, app.token)).getJSONObject("me").getLong("avatarRevision");
        // A successful replacement changes avatarRevision.
        assertNotEquals(me.getLong("avatarRevision"), revision);
        click("채팅방");
        settle();
        // The PNG comes back byte for byte under the key with the new revision.
        assertArrayEquals(png, app.images.get("/api/character-assets/" + me.getString("id") + "/" + me.getString("characterId")
                + "/base:" + revision));

        imageMenu("기본 이미지 · 등록됨");
        choose("등록 이미지 제거");
        settle();
        // Removing the only registered image leaves avatarKinds as an empty array.
        assertEquals("[]", new JSONObject(call("/api/snapshot", null, app.token)).getJSONObject("me").getJSONArray("avatarKinds").toString());
    }

    SeekBar slider(String label) {
        // Searches the dialog on top if one is showing, else the activity, matching label against
        // the content description rather than visible text.
        for (View view : views(top())) if (view instanceof SeekBar && label.equals(view.getContentDescription())) return (SeekBar) view;
        throw new AssertionError("no slider " + label);
    }

    /** Sends the event numbered n of a gesture: pointers 0 and 1 on a line, span apart. */
    static void touch(View view, long down, int n, int action, int count, float span) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Both fingers sit at y=300, centered on x=500, so span 400 puts them at x=300 and x=700.
        at[0].x = 500 - span / 2;
        at[1].x = 500 + span / 2;
        at[0].y = at[1].y = 300;
        // Event n is stamped down + 20 ms × n, keeping the gesture's times ascending.
        MotionEvent event = MotionEvent.obtain(down, down + 20L * n, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers on a line move apart, the span growing by 2% a step. */
    static void pinch(View view, int steps) {
        long down = SystemClock.uptimeMillis();
        // Shifted into the action, index 1 marks the second pointer as the one going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float span = 400;
        touch(view, down, 0, MotionEvent.ACTION_DOWN, 1, span);
        touch(view, down, 1, MotionEvent.ACTION_POINTER_DOWN | second, 2, span);
        // Each move multiplies the span by 1.02; after ten steps it is 400 × 1.02^10 ≈ 487.6.
        for (int step = 1; step <= steps; step++) touch(view, down, step + 2, MotionEvent.ACTION_MOVE, 2, span *= 1.02f);
        touch(view, down, steps + 3, MotionEvent.ACTION_POINTER_UP | second, 2, span);
    }

    @Test public void displayOptionsPreviewResetAndSave() throws Exception {
        launch();
        signUp();
        click("캐릭터 옵션");
        click("배율 / 위치 / 노출 영역");
        SeekBar scale = slider("캐릭터 배율 (0.5~10배)"), top = slider("위쪽 노출 영역");
        List<View> all = views(top());
        CharacterEditor editor = (CharacterEditor) all.stream().filter(view -> view instanceof CharacterEditor).findFirst().get();
        // A slow pinch: ten steps of 2% each add up to about 1.22 times the scale.
        pinch(editor, 10);
        // Progress maps to scale as 0.5 + progress/10: default 5 is 1.0, and the pinch's ≈1.22
        // lands on 7, i.e. 1.2.
        assertEquals(7, scale.getProgress());
        scale.setProgress(15);
        top.setProgress(1040);
        // Progress 15 gives 0.5 + 1.5 = 2.0, shown by the TextView kept as the slider's tag.
        assertEquals("캐릭터 배율 (0.5~10배) · 2.0", ((TextView) scale.getTag()).getText().toString());
        // Top exposure progress counts from 1000: 1040 puts the editor area's top at 40.
        assertEquals(40, editor.area.top);
        click("기본값");
        assertEquals(5, scale.getProgress());
        assertEquals(1000, top.getProgress());
        scale.setProgress(25);
        click("저장");
        assertEquals("캐릭터 표시 설정을 저장했습니다.", toast());
        // Progress 25 is saved as 3.0 under a key ending in /scale.
        assertTrue(app.getSharedPreferences("character-display", 0).getAll().toString().contains("/scale=3.0"));
        click("채팅방");
        all = views(app.page);
        assertTrue(all.stream().anyMatch(view -> view instanceof CharacterViewport && ((CharacterViewport) view).scale == 3f));

        // A second user makes a public room, the app's user joins through the API and the peer
        // posts, so a peer character is drawn.
        String other = unique(), token = account(other);
        String id = new JSONObject(call("/api/rooms", "{\"title\":\"보기방\",\"isPublic\":true}", token)).getString("id");
        call("/api/rooms/" + id + "/join", "{}", app.token);
        call("/api/rooms/" + id + "/messages", "{\"clientId\":\"v\",\"text\":\"보여요?\"}", token);
        app.openRoom(id);
        settle();
        click("•••");
        choose("타 유저 캐릭터 표시 옵션");
        slider("캐릭터 배율 (0.5~10배)").setProgress(10);
        click("저장");
        settle();
        // Peer options are stored apart under peer-scale; progress 10 gives 1.5.
        assertEquals(1.5f, app.getSharedPreferences("character-display", 0).getFloat("peer-scale", 0), 0);
        all = views(app.mobileChat.peers);
        assertTrue(all.stream().anyMatch(view -> view instanceof CharacterViewport && ((CharacterViewport) view).scale == 1.5f));
    }
}
