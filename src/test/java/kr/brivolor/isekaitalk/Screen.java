package kr.brivolor.isekaitalk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.okhttp.HttpHandler;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;
import server.UpdateServer;

/** Drives MainActivity as a user does, against the stand-ins that the pom points the app at. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
    static final AtomicInteger people = new AtomicInteger();
    static ChatServer chat;
    static UpdateServer updates;

    MainActivity app;
    ActivityController<MainActivity> controller;

    @Before public void servers() throws Exception {
        // Host gap: the JDK's HTTP client drops the body of a 401 answer to a POST (streaming
        // mode); Android's own client, which the app runs on, keeps it. Use Android's, as a device does.
        if (chat == null) URL.setURLStreamHandlerFactory(
                protocol -> protocol.equals("http") ? new HttpHandler() : null);
        chat = ChatServer.start(MainActivity.SERVER);
        updates = UpdateServer.start(ClientUpdate.ORIGIN, new File(System.getProperty("stub.keystore")), "stubpass");
        updates.manifest = null;
    }

    MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        settle();
        return app;
    }

    /** Lets queued requests finish and their results reach the screen. */
    void settle() throws Exception {
        for (int round = 0; round < 6; round++) {
            app.io.submit(() -> {}).get(20, TimeUnit.SECONDS);
            app.updates.worker.submit(() -> {}).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the app's clock on, as a user waiting does: polls and ticks fire. */
    void pass(int millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    static String unique() { return "p" + people.incrementAndGet() + "x" + Long.toString(System.nanoTime() % 1_000_000, 36); }

    /** Registers an account straight at the server, for the other side of a conversation. */
    static String account(String name) throws Exception {
        return new JSONObject(call("/api/register", new JSONObject().put("email", name + "@mail.test")
                .put("password", "password1").put("name", name).toString(), "")).getString("token");
    }

    static String call(String path, String body, String token) throws Exception {
        return new String(new ApiClient(MainActivity.SERVER).request(body == null ? "GET" : "POST", path, body, token),
                StandardCharsets.UTF_8);
    }

    /** Registers through the 회원가입 dialog and lands on home; returns the nickname. */
    String signUp() throws Exception {
        String name = unique();
        click("회원가입");
        type("이메일", name + "@mail.test");
        type("비밀번호 (8자 이상)", "password1");
        type("유저 닉네임 (1~30자)", name);
        click("가입");
        settle();
        return name;
    }

    void logIn(String email, String password) throws Exception {
        type("이메일", email);
        type("비밀번호", password);
        click("로그인");
        settle();
    }

    View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : app.getWindow().getDecorView();
    }

    /** The view and all below it, depth first. */
    static List<View> views(View view) {
        List<View> found = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    <T extends View> T find(Class<T> type, String text) {
        for (View view : views(top())) {
            if (!type.isInstance(view) || !view.isShown()) continue;
            TextView label = (TextView) view;
            if (text.equals(label.getText().toString()) || label instanceof EditText && label.getHint() != null
                    && text.equals(label.getHint().toString())) return type.cast(view);
        }
        return null;
    }

    void click(String text) throws Exception {
        TextView view = find(Button.class, text);
        if (view == null) view = find(TextView.class, text);
        assertNotNull("no " + text + " in " + shown(), view);
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(String hint, String text) {
        EditText field = find(EditText.class, hint);
        assertNotNull("no field " + hint + " in " + shown(), field);
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the list dialog on top. */
    void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(item)) { shadowOf(dialog).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no item " + item + " in " + Arrays.toString(items));
    }

    /** Every text on the screen or the dialog on top, one line each. */
    String shown() {
        StringBuilder text = new StringBuilder();
        for (View view : views(top())) if (view instanceof TextView && view.isShown()) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
