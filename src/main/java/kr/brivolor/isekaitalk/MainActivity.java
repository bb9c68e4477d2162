/*
 * Runs the whole client in one Activity whose screens (login, a four-tab home and per-character
 * dialogs) are built in code on a single root layout that each screen replaces. Every network call
 * runs on the one-thread `io` executor and posts its result back through the main-thread `ui`
 * handler. There, the callback is dropped if `epoch` has changed since the request started, so
 * logout and destroy silently cancel late replies. Shared state (`token`, `snapshot`, `roomId`,
 * `tab`) decides what is drawn: `refresh` replaces `snapshot` and redraws either the home list or,
 * through `MobileChat`, the open room. Avatar images are fetched once per key, shared between
 * waiting views and kept in a small access-ordered cache.
 */
package kr.brivolor.isekaitalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Callback for `ask`; it receives the field text already trimmed, and only when that text is
   * non-empty.
   */
  interface Answer { void accept(String value); }
  static final String VERSION = "0.3.14-test";
  /**
   * The JVM system property overrides the built-in server address; when the property is unset, the
   * second argument is used.
   */
  static final String SERVER = System.getProperty("isekaitalk.server", "https://api.talk-service.example");
  /**
   * Colors are packed ARGB ints with a full-opacity alpha byte, passed directly to `setTextColor`
   * and `GradientDrawable.setColor`.
   */
  static final int INK = 0xff20283d;
  static final int MUTED = 0xff7a8398;
  static final int PRIMARY = 0xff5060d8;
  static final int SURFACE = 0xfff5f6fb;

  /**
   * All view changes and state writes that follow a network reply are posted through this handler,
   * so they happen on the main thread.
   */
  final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Because there is a single worker thread, requests run one at a time in submission order. A
   * slow snapshot poll therefore delays a message send or an avatar download queued behind it.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  final ApiClient api = new ApiClient(SERVER);
  /**
   * The third constructor argument `true` makes iteration follow access order, so `get` counts as
   * a use. `removeEldestEntry` then drops the least recently used entry once a put makes the size
   * 17, keeping at most 16 images in memory.
   */
  final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>(24, .75f, true) {
    protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) { return size() > 16; }
  };
  /**
   * Maps a cache key that is currently downloading to every view waiting for it, so several
   * avatars for the same key trigger only one request.
   */
  final Map<String, List<ImageView>> loadingImages = new HashMap<>();
  /**
   * `tab` holds the visible Korean tab label itself, and the code tells tabs apart by comparing
   * that label with `equals`.
   */
  String token = "", roomId = "", tab = "채팅방";
  /**
   * `homeDigest` is the serialized part of the last snapshot that the home screen draws; `refresh`
   * compares against it to skip identical redraws. `assetCharacter` carries the chosen character
   * across the document picker round trip.
   */
  String homeDigest = "", chatDigest = "", assetCharacter = "";
  String assetKind = "base";
  /**
   * These record the last unsent message so that a retry of the same text, emotion and room reuses
   * the same client id.
   */
  String pendingId = "", pendingText = "", pendingEmotion = "", pendingRoom = "";
  /**
   * Each flag blocks a second start of its operation while one is running. `resumed` also stops
   * the poll loop from rescheduling itself.
   */
  boolean refreshing, sending, resumed, authenticating;
  JSONObject snapshot = new JSONObject();
  /**
   * Generation counter. Every background task captures it first and ignores its result if the
   * value has moved on; it is incremented by `logoutLocal` and `onDestroy`.
   */
  int epoch;
  LinearLayout root, page, logs, characterStrip;
  ScrollView logScroll;
  TextView connection;
  EditText input;
  Spinner emotion;
  Button send;
  MobileChat mobileChat;
  String readId = "";
  int contentGutter = 16;
  final CharacterDisplay display = new CharacterDisplay(this);
  final ClientUpdate updates = new ClientUpdate(this);
  /**
   * Server clock minus device clock in milliseconds, taken from each snapshot's `serverTime`. It
   * stays unchanged when that field is missing or cannot be parsed.
   */
  long serverOffsetMs;

  /**
   * The app always starts on the login screen because `token` starts empty; the saved email is the
   * only thing restored from preferences.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    showLogin();
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // Removing before posting keeps only one poll chain alive even if `onResume` runs twice
    // without an `onPause` in between.
    ui.removeCallbacks(poll);
    ui.post(poll);
    if (mobileChat != null) mobileChat.resume();
    // The `false` argument is the same call the settings button makes with `true`.
    updates.check(false);
  }

  @Override protected void onPause() {
    resumed = false;
    // Cancels the pending poll tick; `resumed` is also false now, so a tick that is already
    // running will not reschedule.
    ui.removeCallbacks(poll);
    if (mobileChat != null) mobileChat.pause();
    super.onPause();
  }

  @Override protected void onDestroy() {
    if (mobileChat != null) mobileChat.stop();
    updates.close();
    // The counter is bumped before the executor is stopped, so any reply already posted to the
    // handler fails its generation check and touches no views.
    epoch++;
    io.shutdownNow();
    super.onDestroy();
  }

  /**
   * Self-rescheduling timer: while resumed it fetches a snapshot (only when logged in) and then
   * queues itself again 3500 ms later.
   */
  final Runnable poll = new Runnable() {
    @Override public void run() {
      if (resumed && !token.isEmpty()) refresh(false);
      if (resumed) ui.postDelayed(this, 3500);
    }
  };

  /**
   * Converts dp to pixels, rounding to the nearest pixel. For example, 13 dp at density 1.5 gives
   * 19.5 + 0.5 = 20 px.
   */
  int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
  LinearLayout vertical() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  LinearLayout horizontal() { LinearLayout layout = new LinearLayout(this); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
  TextView text(String value, int sp, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view; }
  TextView title(String value, int sp) { TextView view = text(value, sp, INK); view.setTypeface(null, Typeface.BOLD); return view; }
  /**
   * Rounded solid background; the radius is given in dp and converted here.
   */
  GradientDrawable bg(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
  /**
   * Filled `PRIMARY` buttons get white text; the others use `SURFACE` with ink text. Every button
   * is at least 48 dp tall.
   */
  Button button(String label, boolean primary, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextSize(14);
    button.setAllCaps(false);
    button.setTextColor(primary ? 0xffffffff : INK);
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setBackground(bg(primary ? PRIMARY : SURFACE, 14));
    button.setPadding(dp(14), dp(6), dp(14), dp(6));
    button.setOnClickListener(view -> action.run());
    return button;
  }
  /**
   * Single-line input; password fields mask their text and are limited to 128 characters, other
   * fields to 80.
   */
  EditText field(String hint, boolean password) {
    EditText view = new EditText(this);
    view.setHint(hint);
    view.setTextSize(16);
    view.setTextColor(INK);
    view.setHintTextColor(MUTED);
    view.setSingleLine(true);
    view.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
    view.setBackground(bg(SURFACE, 14));
    view.setPadding(dp(16), dp(12), dp(16), dp(12));
    view.setMinHeight(dp(52));
    // The length filter blocks typing past the limit, so longer values never reach validation or
    // the server.
    view.setFilters(new InputFilter[] { new InputFilter.LengthFilter(password ? 128 : 80) });
    return view;
  }
  void gap(LinearLayout parent, int height) { parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(height))); }
  void full(LinearLayout parent, View view) { parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); }
  void weight(LinearLayout parent, View view) { parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); }
  /**
   * Draws a 1 dp divider with 16 dp of space above and below; `-1` is `MATCH_PARENT`.
   */
  void line(LinearLayout parent) { View view = new View(this); view.setBackgroundColor(0xffe9ecf4); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1)); params.setMargins(0, dp(16), 0, dp(16)); parent.addView(view, params); }
  /**
   * Null-free accessor: a missing or non-object value becomes a fresh empty object, so callers can
   * chain `opt*` calls without checks.
   */
  JSONObject object(JSONObject value, String key) { JSONObject result = value.optJSONObject(key); return result == null ? new JSONObject() : result; }
  JSONArray array(JSONObject value, String key) { JSONArray result = value.optJSONArray(key); return result == null ? new JSONArray() : result; }
  /**
   * Same rule for array items: a missing index or a non-object item yields an empty object.
   */
  JSONObject at(JSONArray value, int index) { JSONObject result = value.optJSONObject(index); return result == null ? new JSONObject() : result; }
  /**
   * Builds an object from alternating key/value arguments, which requires keys to be `String`s.
   * For example, `data("id", "x", "active", true)` gives {"id":"x","active":true}.
   */
  JSONObject data(Object... values) {
    JSONObject result = new JSONObject();
    try { for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]); }
    catch (JSONException error) { throw new IllegalArgumentException(error); }
    return result;
  }
  /**
   * Percent-encodes one path segment, including any `/`, so an id cannot change the endpoint path.
   */
  String path(String value) { return Uri.encode(value); }
  void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
  /**
   * Turns a failure into one toast. A 401 while logged in logs out locally. Any other HTTP failure
   * shows the server's JSON `error` field, or a generic Korean message when that field is missing.
   * A body that is not JSON, or a non-HTTP exception, gets the connection message.
   */
  void error(Exception exception) {
    String message;
    if (exception instanceof ApiClient.Failure) {
      ApiClient.Failure failure = (ApiClient.Failure) exception;
      if (failure.status == 401 && !token.isEmpty()) {
        logoutLocal();
        message = "로그인이 만료되었습니다. 다시 로그인해 주세요.";
      } else {
        try {
          JSONObject body = new JSONObject(failure.body);
          toast(body.optString("error", "요청을 처리하지 못했습니다."));
          return;
        } catch (Exception ignored) {}
        message = "연결하지 못했습니다. 인터넷 연결과 서버 상태를 확인한 뒤 다시 시도해 주세요.";
      }
    } else {
      message = "연결하지 못했습니다. 인터넷 연결과 서버 상태를 확인한 뒤 다시 시도해 주세요.";
    }
    toast(message);
  }

  /**
   * Replaces the whole content view with a fresh white root, so every screen built afterwards
   * starts from empty.
   */
  void shell() {
    contentGutter = 16;
    root = vertical();
    root.setBackgroundColor(Color.WHITE);
    int gutter = dp(contentGutter);
    root.setPadding(gutter, 0, gutter, 0);
    root.setFitsSystemWindows(true);
    setContentView(root);
    // Pads the root for system bars and cutouts, plus the side gutter. The bottom takes the larger
    // of the navigation bar and the keyboard: with a 48 px bar and an 800 px keyboard, the bottom
    // padding is 800 px, which keeps the input visible.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets systemInsets = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
        int bottom = Math.max(systemInsets.bottom, keyboard);
        root.setPadding(dp(contentGutter) + systemInsets.left, systemInsets.top,
            dp(contentGutter) + systemInsets.right, bottom);
      } else {
        //noinspection deprecation
        root.setPadding(dp(contentGutter), insets.getSystemWindowInsetTop(),
            dp(contentGutter), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
  }
  /**
   * Adds a 64 dp header row to `root`. The optional back button always returns to the room list,
   * the title takes the remaining width, and a side button is added only when `side` is non-null.
   */
  void heading(String name, boolean back, Runnable side, String sideLabel) {
    LinearLayout row = horizontal();
    if (back) {
      Button previous = button("‹", false, this::openHome);
      previous.setContentDescription("채팅방 목록으로 돌아가기");
      row.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }
    TextView titleView = title(name, 20);
    LinearLayout.LayoutParams titleParams =
      new LinearLayout.LayoutParams(0, -2, 1);
    titleParams.setMargins(dp(back ? 10 : 0), 0, dp(8), 0);
    row.addView(titleView, titleParams);
    if (side != null) {
      Button action = button(sideLabel, false, side);
      row.addView(action, new LinearLayout.LayoutParams(-2, dp(48)));
    }
    root.addView(row, new LinearLayout.LayoutParams(-1, dp(64)));
  }

  /**
   * Leaves any room and redraws the login form. Only the email and the remember choice are read
   * from and written to private preferences.
   */
  void showLogin() {
    mobileChat = null;
    roomId = "";
    shell();
    TextView version = text("v" + VERSION, 12, MUTED);
    version.setPadding(0, dp(12), 0, 0);
    full(root, version);
    ScrollView body = new ScrollView(this);
    body.setFillViewport(true);
    weight(root, body);
    LinearLayout layout = vertical();
    layout.setGravity(Gravity.CENTER_VERTICAL);
    layout.setPadding(dp(12), dp(28), dp(12), dp(24));
    body.addView(layout);

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.app_icon);
    LinearLayout.LayoutParams logoParams =
        new LinearLayout.LayoutParams(dp(112), dp(112));
    logoParams.gravity = Gravity.CENTER;
    layout.addView(logo, logoParams);
    gap(layout, 16);
    TextView titleView = title("이세계톡", 32);
    titleView.setGravity(Gravity.CENTER);
    full(layout, titleView);
    TextView subtitle = text("Other World Talk", 14, MUTED);
    subtitle.setGravity(Gravity.CENTER);
    full(layout, subtitle);
    gap(layout, 28);

    TextView loginTitle = title("로그인", 23);
    full(layout, loginTitle);
    gap(layout, 18);
    EditText email = field("이메일", false);
    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    email.setText(getPreferences(MODE_PRIVATE).getString("email", ""));
    full(layout, email);
    gap(layout, 12);
    EditText password = field("비밀번호", true);
    full(layout, password);

    CheckBox remember = new CheckBox(this);
    remember.setText("아이디 저장");
    remember.setChecked(getPreferences(MODE_PRIVATE).getBoolean("remember", false));
    full(layout, remember);
    gap(layout, 12);
    // The guard stops a second tap from sending a parallel login while one is running.
    full(layout, button("로그인", true, () -> {
      if (authenticating) return;
      String address = email.getText().toString().trim();
      String value = password.getText().toString();
      if (address.isEmpty() || value.isEmpty()) {
        toast("이메일과 비밀번호를 입력해 주세요.");
        return;
      }
      // Preferences are saved before the request, so the remember choice sticks even if the login
      // then fails. When unchecked, the stored email is cleared.
      getPreferences(MODE_PRIVATE).edit()
          .putBoolean("remember", remember.isChecked())
          .putString("email", remember.isChecked() ? address : "")
          .apply();
      authenticating = true;
      // The password field is emptied as soon as the value has been read; a failed login requires
      // typing it again.
      password.setText("");
      auth("/api/login", data("email", address, "password", value));
    }));
    gap(layout, 12);
    full(layout, button("회원가입", false, this::register));

    gap(layout, 24);
    TextView hint = text("PC와 같은 계정으로 로그인할 수 있습니다.\n테스트판 · 앱을 열어 둔 동안 대화를 갱신합니다.", 12, MUTED);
    hint.setGravity(Gravity.CENTER);
    full(layout, hint);
  }

  /**
   * Posts the credentials with an empty token and reads `token` from the JSON reply; a reply
   * without it throws and takes the error path. On success it resets the snapshot, tab and digest
   * before the forced first refresh, so no data from a previous session shows.
   */
  void auth(String endpoint, JSONObject body) {
    int generation = epoch;
    io.execute(() -> {
      try {
        byte[] bytes = api.request("POST", endpoint, body.toString(), "");
        JSONObject data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        String nextToken = data.getString("token");
        ui.post(() -> {
          // A logout or destroy during the request has bumped `epoch`; the reply is then ignored
          // and `authenticating` stays as `logoutLocal` left it.
          if (generation != epoch) return;
          authenticating = false;
          token = nextToken;
          snapshot = new JSONObject();
          tab = "채팅방";
          homeDigest = "";
          showHome();
          refresh(true);
        });
      } catch (Exception exception) {
        ui.post(() -> {
          if (generation != epoch) return;
          authenticating = false;
          error(exception);
        });
      }
    });
  }

  /**
   * Registration dialog. The positive button's listener is replaced in `onShowListener`, so failed
   * validation keeps the dialog open instead of the default dismiss.
   */
  void register() {
    LinearLayout layout = vertical();
    layout.setPadding(dp(20), dp(8), dp(20), 0);
    EditText email = field("이메일", false);
    EditText password = field("비밀번호 (8자 이상)", true);
    EditText name = field("유저 닉네임 (1~30자)", false);
    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    full(layout, email);
    gap(layout, 10);
    full(layout, password);
    gap(layout, 10);
    full(layout, name);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("회원가입")
        .setView(layout)
        .setNegativeButton("취소", null)
        .setPositiveButton("가입", null)
        .create();
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      if (authenticating) return;
      String secret = password.getText().toString();
      String userName = name.getText().toString().trim();
      String address = email.getText().toString().trim();
      // Applies the same rules as the hint text: password at least 8 characters, trimmed nickname
      // 1 to 30 characters, non-empty email.
      if (secret.length() < 8 || userName.isEmpty() || userName.length() > 30 || address.isEmpty()) {
        toast("이메일, 비밀번호 8자 이상, 닉네임 1~30자를 입력해 주세요.");
        return;
      }
      authenticating = true;
      dialog.dismiss();
      auth("/api/register", data("email", address, "password", secret, "name", userName));
    }));
    dialog.show();
  }

  /**
   * Fetches one snapshot at a time; while one is running, further calls return at once, including
   * forced ones. The token and generation are captured before queuing, so a reply from an older
   * session is discarded.
   */
  void refresh(boolean force) {
    if (token.isEmpty() || refreshing) return;
    refreshing = true;
    String value = token;
    int generation = epoch;
    io.execute(() -> {
      try {
        byte[] raw = api.request("GET", "/api/snapshot?assets=refs", null, value);
        JSONObject next = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        ui.post(() -> {
          if (generation != epoch) return;
          refreshing = false;
          snapshot = next;
          // An unparseable or missing `serverTime` gives 0, which leaves the previous offset in
          // place.
          long serverTime = timestamp(next.optString("serverTime"));
          if (serverTime > 0) serverOffsetMs = serverTime - System.currentTimeMillis();
          if (connection != null) connection.setText("연결됨");
          if (roomId.isEmpty()) {
            // Only these six keys feed the digest, so snapshot changes elsewhere (such as message
            // data for other screens) do not redraw the home list during polling.
            String digest = data("me", object(next, "me"), "rooms", array(next, "rooms"),
                "friends", array(next, "friends"), "requests", array(next, "requests"),
                "openRooms", array(next, "openRooms"), "characters", array(next, "characters")).toString();
            // `force` redraws even when nothing changed; this is used after actions so the screen
            // always reflects the server.
            if (force || !digest.equals(homeDigest)) {
              homeDigest = digest;
              renderHome();
            }
          } else renderChat(force);
        });
      } catch (Exception exception) {
        ui.post(() -> {
          if (generation != epoch) return;
          refreshing = false;
          if (connection != null) connection.setText("연결 확인 중 · 다시 시도");
          // Keep transient network errors out of the UI during background polling.
          if (force || (exception instanceof ApiClient.Failure && ((ApiClient.Failure) exception).status == 401)) error(exception);
        });
      }
    });
  }

  /**
   * Generic action call: POST with the current token, then on the main thread run `success` (may
   * be null) and request a forced refresh. That refresh is skipped if a poll is already running,
   * because `refresh` rejects re-entry.
   */
  void mutate(String endpoint, JSONObject body, Runnable success) {
    String value = token;
    int generation = epoch;
    io.execute(() -> {
      try {
        api.request("POST", endpoint, body.toString(), value);
        ui.post(() -> {
          if (generation != epoch) return;
          if (success != null) success.run();
          refresh(true);
        });
      } catch (Exception exception) {
        // Errors from a previous session are dropped; the rest go to the shared error toast.
        ui.post(() -> { if (generation == epoch) error(exception); });
      }
    });
  }

  /**
   * Leaves the current room. Clearing `roomId` first makes the next snapshot take the home branch
   * in `refresh`.
   */
  void openHome() {
    if (mobileChat != null) mobileChat.stop();
    hideKeyboard();
    roomId = "";
    readId = "";
    showHome();
    refresh(true);
  }
  void hideKeyboard() {
    View focus = getCurrentFocus();
    if (focus != null) {
      InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }
  /**
   * Rebuilds the home screen for the current `tab`. The header's `＋` action depends on that tab,
   * and on the settings tab the button is labelled and acts as refresh.
   */
  void showHome() {
    if (mobileChat != null) mobileChat.stop();
    mobileChat = null;
    shell();
    heading("이세계톡", false, () -> {
      if (tab.equals("채팅방")) {
        createRoom(null);
      } else if (tab.equals("친구")) {
        ask("친구 추가", "유저 닉네임", "",
          value -> mutate("/api/friends/request", data("id", value),
            () -> toast("친구 요청을 보냈습니다.")));
      } else if (tab.equals("캐릭터 옵션")) {
        ask("캐릭터 추가", "이름", "", value -> mutate("/api/characters", data("name", value), null));
      } else refresh(true);
    }, tab.equals("설정") ? "새로고침" : "＋");
    // Tapping the connection line forces a refresh; `refresh` and `renderHome` rewrite its text.
    connection = text("연결 중…", 12, MUTED);
    connection.setOnClickListener(view -> refresh(true));
    full(root, connection);
    ScrollView scroll = new ScrollView(this);
    scroll.setClipToPadding(false);
    weight(root, scroll);
    page = vertical();
    page.setPadding(0, dp(14), 0, dp(24));
    scroll.addView(page);
    LinearLayout tabs = horizontal();
    String[] labels = { "채팅방", "친구", "캐릭터 옵션", "설정" };
    for (String label : labels) {
      // The selected tab is drawn as a primary button; tapping any tab rebuilds the whole screen
      // instead of swapping only the page content.
      Button button = button(label, tab.equals(label), () -> { tab = label; showHome(); });
      button.setTextSize(12);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1);
      params.setMargins(dp(2), dp(8), dp(2), dp(8));
      tabs.addView(button, params);
    }
    full(root, tabs);
    renderHome();
  }
  /**
   * Redraws only the scrolling page under the header. It does nothing while a room is open or
   * before `showHome` has created `page`.
   */
  void renderHome() {
    if (page == null || !roomId.isEmpty()) return;
    page.removeAllViews();
    JSONObject me = object(snapshot, "me");
    // An empty `me` means no snapshot has arrived since login, so a loading line is shown instead
    // of empty lists.
    if (me.length() == 0) {
      full(page, text("서버에서 목록을 불러오고 있습니다.", 15, MUTED));
      return;
    }
    connection.setText("연결됨");
    if (tab.equals("채팅방")) {
      LinearLayout equipped = horizontal();
      equipped.setPadding(dp(16), dp(16), dp(16), dp(16));
      equipped.setBackground(bg(SURFACE, 20));
      equipped.addView(display.homePreview(me), new LinearLayout.LayoutParams(dp(72), dp(88)));
      LinearLayout identity = vertical();
      TextView name = text("", 19, INK);
      name.setText(MobileChat.identity(me, true, 19));
      full(identity, name);
      LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(0, -2, 1);
      identityParams.setMargins(dp(16), 0, 0, 0);
      equipped.addView(identity, identityParams);
      // Tapping your own profile card switches to the character tab.
      equipped.setOnClickListener(ignored -> { tab = "캐릭터 옵션"; showHome(); });
      full(page, equipped);
      gap(page, 24);
      full(page, title("참여 중인 채팅방", 17));
      gap(page, 12);
      JSONArray joined = array(snapshot, "rooms");
      if (joined.length() == 0) full(page, text("참여 중인 채팅방이 없습니다.", 14, MUTED));
      for (int i = 0; i < joined.length(); i++) {
        JSONObject room = at(joined, i);
        // A direct chat is labelled as such before the public flag is checked, so a direct room
        // never shows the public or private label.
        String kind = room.optBoolean("direct") ? "개인 대화" : (room.optBoolean("isPublic") ? "공개방" : "🔒 비공개방");
        JSONArray messages = array(room, "messages");
        // The preview is the text of the last element of `messages`, or an invitation line when
        // the array is empty.
        String preview = messages.length() > 0 ? at(messages, messages.length() - 1).optString("text") : "대화를 시작해 보세요";
        roomCard(room, kind, preview, true);
      }
      line(page);
      full(page, title("참여하지 않은 채팅방", 17));
      gap(page, 12);
      JSONArray open = array(snapshot, "openRooms");
      if (open.length() == 0) full(page, text("현재 열린 단체방이 없습니다.", 14, MUTED));
      for (int i = 0; i < open.length(); i++) {
        JSONObject room = at(open, i);
        // Rooms you have not joined show a member count in place of a message preview.
        roomCard(room, room.optBoolean("isPublic") ? "공개방" : "🔒 비공개방",
            room.optInt("memberCount") + "명 참여 중", false);
      }
    } else if (tab.equals("친구")) {
      full(page, title("친구 요청", 17));
      JSONArray requests = array(snapshot, "requests");
      if (requests.length() == 0) full(page, text("받은 요청이 없습니다.", 14, MUTED));
      for (int i = 0; i < requests.length(); i++) {
        JSONObject request = at(requests, i);
        gap(page, 10);
        // Each pending request becomes one accept button; `request` is captured per loop pass, so
        // each button accepts its own id.
        full(page, button(request.optString("name") + " · 수락", false,
            () -> mutate("/api/friends/accept", data("id", request.optString("id")), null)));
      }
      line(page);
      full(page, title("친구", 17));
      JSONArray friends = array(snapshot, "friends");
      if (friends.length() == 0) full(page, text("상단 ＋에서 닉네임으로 친구를 추가해 보세요.", 14, MUTED));
      for (int i = 0; i < friends.length(); i++) {
        JSONObject friend = at(friends, i);
        gap(page, 10);
        full(page, button(friend.optString("name") + " · 개인 대화", false,
            () -> createRoom(friend)));
      }
    } else if (tab.equals("캐릭터 옵션")) {
      full(page, title("내 캐릭터", 17));
      gap(page, 8);
      full(page, text("캐릭터마다 이름·이미지와 배율·위치·노출 영역을 따로 관리합니다.", 14, MUTED));
      JSONArray characters = array(snapshot, "characters");
      for (int i = 0; i < characters.length(); i++) {
        JSONObject character = at(characters, i);
        gap(page, 14);
        full(page, button(character.optString("name")
            + (character.optBoolean("isDefault") ? "  ✓ 기본 캐릭터" : ""), false,
            () -> characterOptions(character, false)));
        gap(page, 6);
        full(page, button("배율 / 위치 / 노출 영역", false,
            () -> display.open(characterMember(character))));
      }
      line(page);
      full(page, title("타 유저 캐릭터", 17));
      gap(page, 8);
      full(page, text("다른 유저의 캐릭터 표시를 공통으로 조절합니다.", 14, MUTED));
      gap(page, 12);
      full(page, button("배율 / 위치 / 노출 영역", false, display::openPeers));
    } else {
      // Falls back to `name` when `userName` is missing.
      full(page, title(me.optString("userName", me.optString("name")), 20));
      gap(page, 12);
      full(page, button("앱 업데이트 확인", false, () -> updates.check(true)));
      gap(page, 20);
      full(page, button("유저 닉네임 변경", false,
          () -> ask("유저 닉네임", "1~30자", me.optString("userName"),
            value -> mutate("/api/profile", data("name", value), null))));
      gap(page, 12);
      full(page, button("로그아웃", false, () -> {
        // The token is copied before `logoutLocal` clears it, so the server logout still sends it.
        // That call's failure is ignored because the local session is already gone.
        String oldToken = token;
        logoutLocal();
        io.execute(() -> { try { api.request("POST", "/api/logout", "{}", oldToken); } catch (Exception ignored) {} });
      }));
      gap(page, 24);
      full(page, text("이세계톡 Android " + VERSION + "\n\n앱을 열어 둔 동안 3.5초 간격으로 대화를 갱신합니다.\n백그라운드 알림과 다른 앱 위 플로팅은 지원하지 않습니다.\n\n서버의 메시지 길이 제한에 따라 긴 입력이 거부될 수 있습니다.", 13, MUTED));
    }
  }
  /**
   * Appends a tappable card for one room to `page` (not to a parameter). Joined rooms open
   * directly and get a leave button. Unjoined public rooms ask to join and then open; unjoined
   * private rooms only show a toast.
   */
  void roomCard(JSONObject room, String kind, String preview, boolean mine) {
    LinearLayout row = vertical();
    row.setBackground(bg(SURFACE, 16));
    row.setPadding(dp(16), dp(14), dp(16), dp(14));
    LinearLayout top = horizontal();
    TextView name = title(room.optString("title"), 17);
    top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
    if (mine) top.addView(button("퇴장", false, () -> new AlertDialog.Builder(this)
        .setTitle("이 채팅방에서 퇴장할까요?")
        .setNegativeButton("취소", null)
        .setPositiveButton("퇴장", (dialog, which) -> mutate(
            "/api/rooms/" + path(room.optString("id")) + "/leave", data(), this::openHome))
        .show()));
    full(row, top);
    gap(row, 5);
    // The unread count is appended only when it is above zero, for example "공개방 · 안 읽음 3".
    full(row, text(kind + (room.optInt("unread") > 0 ? " · 안 읽음 " + room.optInt("unread") : ""), 12, PRIMARY));
    gap(row, 7);
    TextView summary = text(preview, 14, MUTED);
    summary.setMaxLines(2);
    summary.setEllipsize(TextUtils.TruncateAt.END);
    full(row, summary);
    row.setOnClickListener(view -> {
      if (mine) openRoom(room.optString("id"));
      else if (room.optBoolean("isPublic")) new AlertDialog.Builder(this)
          .setTitle(room.optString("title"))
          .setMessage("이 공개방에 참여할까요?")
          .setNegativeButton("취소", null)
          .setPositiveButton("참여", (dialog, which) -> mutate("/api/rooms/" + path(room.optString("id")) + "/join", data(), () -> openRoom(room.optString("id"))))
          .show();
      else toast("비공개방은 참여자의 초대가 필요합니다.");
    });
    gap(page, 10);
    full(page, row);
  }
  /**
   * Linear search of the joined rooms for `roomId`; it returns an empty object when the room is
   * not in the latest snapshot, so callers read false or empty defaults.
   */
  JSONObject currentRoom() {
    JSONArray rooms = array(snapshot, "rooms");
    for (int i = 0; i < rooms.length(); i++) {
      JSONObject room = at(rooms, i);
      if (roomId.equals(room.optString("id"))) return room;
    }
    return new JSONObject();
  }
  /**
   * Stops any previous chat view before a new one is created, so only one room view is live at a
   * time.
   */
  void openRoom(String id) {
    if (mobileChat != null) mobileChat.stop();
    mobileChat = new MobileChat(this);
    mobileChat.open(id);
  }
  /**
   * Parses an ISO-8601 instant to epoch milliseconds; any parse failure, including null or empty
   * input, returns 0.
   */
  long timestamp(String value) {
    try { return Instant.parse(value).toEpochMilli(); }
    catch (Exception ignored) { return 0; }
  }
  /**
   * Formats an instant as hours and minutes in the device's time zone; it returns an empty string
   * when the value does not parse.
   */
  String time(String value) {
    try {
      return DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value));
    } catch (Exception ignored) { return ""; }
  }
  void renderChat(boolean force) {
    if (mobileChat != null && !roomId.isEmpty()) mobileChat.render(force);
  }
  /**
   * When a chat view exists, the label goes through it; otherwise it is set on the activity's own
   * send button.
   */
  void setSendLabel(String value) {
    if (mobileChat != null) mobileChat.sendState(value);
    else if (send != null) send.setText(value);
  }
  /**
   * Read receipts and typing state are fire-and-forget: no refresh, no error toast, and no
   * generation check.
   */
  void markRead(String id, String messageId) {
    backgroundPost("/api/rooms/" + path(id) + "/read", data("messageId", messageId));
  }
  void typing(String id, boolean active) {
    backgroundPost("/api/rooms/" + path(id) + "/typing", data("active", active));
  }
  /**
   * The token is captured at queue time; any failure is swallowed, so a dropped signal is simply
   * not retried.
   */
  void backgroundPost(String endpoint, JSONObject body) {
    String value = token;
    io.execute(() -> { try { api.request("POST", endpoint, body.toString(), value); } catch (Exception ignored) {} });
  }

  /**
   * Sends the typed text to the current room. Blank text, a send already in flight, or a missing
   * input field all return without a request.
   */
  void sendMessage() {
    if (sending || input == null) return;
    String typed = input.getText().toString();
    if (typed.trim().isEmpty()) return;
    String[] emotions = { "auto", "neutral", "happy", "sad", "angry", "surprised" };
    // The spinner position indexes this fixed list, so entry 0 means automatic emotion and the
    // spinner entries must stay in the same order.
    String selectedEmotion = emotions[emotion.getSelectedItemPosition()];
    // A new client id is made only when text, emotion or room differ from the last attempt, or
    // when the previous send succeeded. Resending the same text after a failure reuses the id.
    if (!typed.equals(pendingText) || !selectedEmotion.equals(pendingEmotion) || !roomId.equals(pendingRoom) || pendingId.isEmpty()) {
      pendingId = UUID.randomUUID().toString();
      pendingText = typed;
      pendingEmotion = selectedEmotion;
      pendingRoom = roomId;
    }
    String targetRoom = roomId;
    JSONObject body = data("clientId", pendingId, "text", typed, "emotion", selectedEmotion,
        "tone", "normal");
    String value = token;
    int generation = epoch;
    sending = true;
    send.setEnabled(false);
    setSendLabel("전송 중");
    io.execute(() -> {
      try {
        api.request("POST", "/api/rooms/" + path(targetRoom) + "/messages", body.toString(), value);
        ui.post(() -> {
          if (generation != epoch) return;
          sending = false;
          pendingId = "";
          // The input is cleared only if the user is still in that room and has not edited the
          // text since sending, so newer typing is kept.
          if (targetRoom.equals(roomId) && input != null) {
            if (input.getText().toString().equals(typed)) input.setText("");
            send.setEnabled(true);
            setSendLabel("전송");
          }
          refresh(true);
        });
      } catch (Exception exception) {
        ui.post(() -> {
          if (generation != epoch) return;
          sending = false;
          // After a failure the button is re-enabled with the resend label; `pendingId` is kept
          // for the retry.
          if (send != null) { send.setEnabled(true); setSendLabel("재전송"); }
          error(exception);
        });
      }
    });
  }
  /**
   * Single-field prompt. As in `register`, the positive listener is set on show so an empty value
   * shows a field error and keeps the dialog open.
   */
  void ask(String title, String hint, String initial, Answer answer) {
    EditText field = field(hint, false);
    field.setText(initial);
    LinearLayout layout = vertical();
    layout.setPadding(dp(20), dp(8), dp(20), 0);
    full(layout, field);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(title)
        .setView(layout)
        .setNegativeButton("취소", null)
        .setPositiveButton("확인", null)
        .create();
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      String value = field.getText().toString().trim();
      if (value.isEmpty()) { field.setError("내용을 입력해 주세요."); return; }
      dialog.dismiss();
      answer.accept(value);
    }));
    dialog.show();
  }
  /**
   * With a friend, it creates a direct, private room titled with the friend's name and containing
   * that friend's id. Without one, it asks for a group room title and a public flag.
   */
  void createRoom(JSONObject friend) {
    if (friend != null) {
      mutateRoom(data("title", friend.optString("name"), "friendIds",
          new JSONArray().put(friend.optString("id")), "direct", true, "isPublic", false));
      return;
    }
    LinearLayout layout = vertical();
    layout.setPadding(dp(20), dp(8), dp(20), 0);
    EditText titleField = field("채팅방 이름", false);
    full(layout, titleField);
    CheckBox isPublic = new CheckBox(this);
    isPublic.setText("공개방 (누구나 참여 가능)");
    full(layout, isPublic);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("단체 채팅방 만들기")
        .setView(layout)
        .setNegativeButton("취소", null)
        .setPositiveButton("만들기", null)
        .create();
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      String roomTitle = titleField.getText().toString().trim();
      if (roomTitle.isEmpty()) { titleField.setError("방 이름을 입력하세요."); return; }
      dialog.dismiss();
      mutateRoom(data("title", roomTitle, "friendIds", new JSONArray(),
          "direct", false, "isPublic", isPublic.isChecked()));
    }));
    dialog.show();
  }
  /**
   * Creates a room and opens it using the id from the reply. No refresh is requested here; the
   * opened chat view handles its own loading.
   */
  void mutateRoom(JSONObject body) {
    String value = token;
    int generation = epoch;
    io.execute(() -> {
      try {
        byte[] raw = api.request("POST", "/api/rooms", body.toString(), value);
        JSONObject created = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        ui.post(() -> { if (generation == epoch) openRoom(created.optString("id")); });
      } catch (Exception exception) {
        ui.post(() -> { if (generation == epoch) error(exception); });
      }
    });
  }

  /**
   * The first two entries are fixed, so they are matched by index. Entries after them shift when
   * the visibility toggle is left out for direct rooms, so they are matched by label. For example,
   * a direct room has four options, and index 2 is then the peer display option.
   */
  void roomOptions() {
    JSONObject room = currentRoom();
    ArrayList<String> optionList = new ArrayList<>(Arrays.asList(
        "이 방의 내 캐릭터 선택", "친구 초대"));
    if (!room.optBoolean("direct")) optionList.add(room.optBoolean("isPublic") ? "비공개방으로 변경" : "공개방으로 변경");
    optionList.add("타 유저 캐릭터 표시 옵션");
    optionList.add("채팅방 나가기");
    String[] options = optionList.toArray(new String[0]);
    new AlertDialog.Builder(this)
        .setTitle("방 옵션")
        .setItems(options, (dialog, index) -> {
          String option = optionList.get(index);
          // The room id is captured when the option is picked, so a later dialog still targets
          // this room even if `roomId` changes.
          String targetRoom = roomId;
          if (index == 0) {
            JSONArray characters = array(snapshot, "characters");
            String[] names = new String[characters.length()];
            for (int i = 0; i < names.length; i++) names[i] = at(characters, i).optString("name");
            new AlertDialog.Builder(this).setTitle("캐릭터 선택").setItems(names,
              (chooser, choice) -> mutate("/api/rooms/" + path(targetRoom) + "/character",
                data("characterId", at(characters, choice).optString("id")), null)).show();
          } else if (index == 1) {
            JSONArray friends = array(snapshot, "friends");
            if (friends.length() == 0) { toast("먼저 친구를 추가해 주세요."); return; }
            String[] names = new String[friends.length()];
            for (int i = 0; i < names.length; i++) names[i] = at(friends, i).optString("name");
            new AlertDialog.Builder(this).setTitle("초대할 친구").setItems(names,
              (chooser, choice) -> mutate("/api/rooms/" + path(targetRoom) + "/invite",
                data("id", at(friends, choice).optString("id")), () -> toast("초대했습니다."))).show();
          } else if (option.equals("타 유저 캐릭터 표시 옵션")) {
            display.openPeers();
          } else if (option.equals("채팅방 나가기")) {
            new AlertDialog.Builder(this).setTitle("방에서 나갈까요?")
                .setNegativeButton("취소", null)
                .setPositiveButton("나가기", (chooser, choice) -> mutate(
                    "/api/rooms/" + path(targetRoom) + "/leave", data(), this::openHome))
                .show();
          } else mutate("/api/rooms/" + path(targetRoom) + "/visibility",
              data("isPublic", !room.optBoolean("isPublic")), null);
        })
        .show();
  }
  /**
   * Four fixed actions on one character, chosen by index: set as default, rename, upload images,
   * or open the display editor.
   */
  void characterOptions(JSONObject character, boolean activeRoom) {
    new AlertDialog.Builder(this).setTitle(character.optString("name"))
        .setItems(new String[] {"기본 캐릭터로 선택", "캐릭터 이름 변경", "이미지 / 감정 등록",
            "배율 / 위치 / 노출 영역"}, (dialog, index) -> {
          String id = character.optString("id");
          if (index == 0) mutate("/api/characters/default", data("characterId", id), null);
          else if (index == 1) ask("캐릭터 이름", "1~30자", character.optString("name"),
              value -> mutate("/api/characters/" + path(id) + "/name", data("name", value), null));
          else if (index == 2) pickCharacterAsset(character);
          else display.open(characterMember(character));
        }).show();
  }
  /**
   * Builds a member-shaped object from your own profile plus this character. It uses the same
   * field names that `avatar` reads (`id`, `characterId`, `avatarKinds`, `avatarRevision`), so the
   * display editor can draw the character.
   */
  JSONObject characterMember(JSONObject character) {
    return data("id", object(snapshot, "me").optString("id"), "name", object(snapshot, "me").optString("name"),
        "userName", object(snapshot, "me").optString("userName"), "characterId", character.optString("id"),
        "characterName", character.optString("name"), "avatarKinds", array(character, "kinds"),
        "avatarRevision", character.optLong("revision"));
  }

  /**
   * `kinds` and `labels` are parallel arrays. Each entry shows whether its kind is uploaded or, if
   * not, what `AvatarRules.resolve` would show in its place.
   */
  void pickCharacterAsset(JSONObject character) {
    String[] kinds = {"base", "typing", "neutral", "happy", "sad", "angry", "surprised"};
    String[] labels = {"기본 이미지", "타이핑", "기본 말하기", "웃음", "눈물", "화남", "놀람"};
    Set<String> registered = new HashSet<>();
    JSONArray existing = array(character, "kinds");
    for (int i = 0; i < existing.length(); i++) registered.add(existing.optString(i));
    String[] items = new String[labels.length];
    for (int i = 0; i < items.length; i++) {
      String effective = AvatarRules.resolve(registered, kinds[i]);
      items[i] = labels[i] + (registered.contains(kinds[i]) ? " · 등록됨"
          : (effective.startsWith("pack:") ? " · 기본 팩 사용"
          : " · 사용자 이미지로 대체"));
    }
    new AlertDialog.Builder(this).setTitle("이미지 / 감정 등록").setItems(items,
      (dialog, index) -> {
        String targetCharacter = character.optString("id");
        String kind = kinds[index];
        boolean existingKind = registered.contains(kind);
        String[] actions = existingKind
            ? new String[] {"이미지 등록 / 교체", "등록 이미지 제거"}
            : new String[] {"이미지 등록"};
        new AlertDialog.Builder(this).setTitle(labels[index]).setItems(actions,
          (choice, selected) -> {
            // Removal sends a JSON null in place of image data. Upload stores the target in fields
            // first, because the picked file comes back later in `onActivityResult`.
            if (selected == 1) mutate("/api/characters/" + path(targetCharacter) + "/asset",
                data("kind", kind, "base64", JSONObject.NULL), null);
            else {
              assetCharacter = targetCharacter;
              assetKind = kind;
              Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
              intent.setType("image/*");
              intent.addCategory(Intent.CATEGORY_OPENABLE);
              // Request code 100 is the only code `onActivityResult` accepts.
              startActivityForResult(intent, 100);
            }
          }).show();
      }).show();
  }
  /**
   * Handles the picked image off the main thread. GIFs must pass `GifInfo.safe`. Other images must
   * be at most 2048×2048 and are re-encoded to PNG unless they already are PNG. The final bytes
   * are sent as unwrapped base64.
   */
  @Override protected void onActivityResult(int request, int result, Intent intent) {
    super.onActivityResult(request, result, intent);
    if (request != 100 || result != RESULT_OK || intent == null || intent.getData() == null) return;
    Uri uri = intent.getData();
    // The fields are copied now, so another pick started before this upload finishes cannot
    // redirect it.
    String targetCharacter = assetCharacter;
    String kind = assetKind;
    String value = token;
    int generation = epoch;
    toast("이미지를 준비하고 있습니다.");
    io.execute(() -> {
      try {
        // The stream is read with a 10 * 1024 * 1024 (10 MiB) argument, the same bound applied
        // again after PNG conversion.
        byte[] content = ApiClient.read(getContentResolver().openInputStream(uri), 10 * 1024 * 1024);
        if (GifInfo.isGif(content)) {
          if (!GifInfo.safe(content)) {
            ui.post(() -> toast("GIF는 최대 2048×2048, 200프레임 및 실제 프레임 픽셀 합계 3000만 이하로 선택해 주세요."));
            return;
          }
        } else {
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          // A bounds-only decode reads the width and height without allocating pixels, so
          // oversized images are rejected cheaply.
          bounds.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(content, 0, content.length, bounds);
          // A width below 1 means the bytes could not be decoded as an image; the exception goes
          // to the generic error toast.
          if (bounds.outWidth < 1) throw new IOException("이미지 오류");
          if (bounds.outHeight < 1 || bounds.outWidth > 2048 || bounds.outHeight > 2048) {
            ui.post(() -> toast("이미지는 최대 2048×2048로 선택해 주세요."));
            return;
          }
          if (!GifInfo.isPng(content)) {
            Bitmap source = BitmapFactory.decodeByteArray(content, 0, content.length);
            if (source == null) throw new IOException("이미지 오류");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG compression ignores the quality value; conversion can make a small JPEG much
            // larger, which is why the size is checked again.
            source.compress(Bitmap.CompressFormat.PNG, 100, png);
            source.recycle();
            content = png.toByteArray();
            if (content.length > 10 * 1024 * 1024) {
              ui.post(() -> toast("변환된 이미지는 10MB 이하로 선택해 주세요."));
              return;
            }
          }
        }
        JSONObject body = data("kind", kind,
            "base64", Base64.encodeToString(content, Base64.NO_WRAP));
        api.request("POST", "/api/characters/" + path(targetCharacter) + "/asset", body.toString(), value);
        ui.post(() -> {
          if (generation != epoch) return;
          toast("선택한 이미지를 등록했습니다.");
          refresh(true);
        });
      } catch (Exception exception) {
        ui.post(() -> { if (generation == epoch) error(exception); });
      }
    });
  }

  /**
   * Avatar for the base pose.
   */
  ImageView avatar(JSONObject owner, int size) { return avatar(owner, size, "base"); }
  /**
   * Returns an `ImageView` at once and fills it later. Bundled pack art is drawn directly; an
   * uploaded image first shows the default character while it is downloaded or taken from the
   * cache.
   */
  ImageView avatar(JSONObject owner, int size, String emotion) {
    ImageView view = new ImageView(this);
    // Animated drawables run only while the view is attached. They restart on attach unless the
    // view is tagged as not animating, and stop on detach, so off-screen views do not keep
    // animating.
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View ignored) {
        Drawable drawable = view.getDrawable();
        if (drawable != null) drawable.setVisible(true, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && drawable instanceof AnimatedImageDrawable
            && !Boolean.FALSE.equals(view.getTag(R.id.avatar_should_animate))) ((AnimatedImageDrawable) drawable).start();
      }
      @Override public void onViewDetachedFromWindow(View ignored) {
        Drawable drawable = view.getDrawable();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && drawable instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) drawable).stop();
        if (drawable != null) drawable.setVisible(false, false);
      }
    });
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    view.setContentDescription(owner.optString("characterName", "캐릭터"));

    Set<String> registered = new HashSet<>();
    JSONArray kinds = array(owner, "avatarKinds");
    for (int i = 0; i < kinds.length(); i++) registered.add(kinds.optString(i));
    String effective = AvatarRules.resolve(registered, emotion);
    // This tag is read by the attach listener and `setAvatar` to choose between animation and a
    // still frame.
    view.setTag(R.id.avatar_should_animate, AvatarRules.animate(effective, emotion));
    if (effective.startsWith("pack:")) {
      defaultAvatar(view, effective.substring(5));
      return view;
    }
    defaultAvatar(view, "base");
    // The first five characters of the resolved value are dropped to get the kind used in the
    // download path.
    String kind = effective.substring(5);
    String userId = owner.optString("id");
    String characterId = owner.optString("characterId");
    String endpoint = "/api/character-assets/" + path(userId) + "/" + path(characterId) + "/" + kind;
    // The revision is part of the cache key, so a new upload gets a new key and is fetched again
    // instead of showing the cached image.
    String key = endpoint + ":" + owner.optLong("avatarRevision");
    byte[] cached = images.get(key);
    if (cached != null) {
      setAvatar(view, cached);
      return view;
    }
    // The view is tagged with the key it wants; when bytes arrive, views whose tag has since
    // changed are skipped.
    view.setTag(key);
    String value = token;
    int generation = epoch;
    // If the same key is already downloading, this view joins the waiting list and no new request
    // is made.
    if (loadingImages.containsKey(key)) { loadingImages.get(key).add(view); return view; }
    List<ImageView> waiting = new ArrayList<>();
    waiting.add(view);
    loadingImages.put(key, waiting);
    io.execute(() -> {
      try {
        byte[] bytes = api.request("GET", endpoint, null, value);
        ui.post(() -> {
          if (generation != epoch) return;
          // The waiting list is removed before the bytes are cached, so a later call for this key
          // hits the cache instead of joining a finished download.
          List<ImageView> targets = loadingImages.remove(key);
          images.put(key, bytes);
          if (targets == null) return;
          for (ImageView target : targets) if (key.equals(target.getTag())) setAvatar(target, bytes);
        });
      } catch (Exception ignored) { ui.post(() -> { if (generation == epoch) loadingImages.remove(key); }); }
    });
    return view;
  }

  /**
   * Shows the bundled character for an emotion. Base and neutral use the still resource. Other
   * emotions try, in order, the frame-based drawable, `ImageDecoder` on API 28+, and then
   * `LegacyGif`. Each failure is logged and the next is tried, with the still image left if all
   * fail.
   */
  void defaultAvatar(ImageView target, String emotion) {
    target.setImageResource(R.drawable.default_character);
    if ("base".equals(emotion) || "neutral".equals(emotion)) return;
    try {
      // Software layer rendering is turned on before the custom drawable is set, and again before
      // `LegacyGif`.
      target.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      target.setImageDrawable(new DefaultEmotionDrawable(getAssets(), emotion));
      return;
    } catch (Exception error) {
      Log.w("IsekaiTalk", "Default frame animation unavailable", error);
    }
    String asset = "default-character/" + emotion + ".gif";
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Drawable drawable = ImageDecoder.decodeDrawable(
            ImageDecoder.createSource(getAssets(), asset));
        target.setImageDrawable(drawable);
        if (drawable instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) drawable).start();
        return;
      }
    } catch (Exception error) {
      Log.w("IsekaiTalk", "Default GIF decoder fallback: " + emotion, error);
    }
    try {
      // The raw GIF bytes share the avatar LRU under a "pack:" key, so re-showing the same emotion
      // skips the asset read.
      String key = "pack:" + emotion;
      byte[] bytes = images.get(key);
      if (bytes == null) {
        bytes = ApiClient.read(getAssets().open(asset), 16 * 1024 * 1024);
        images.put(key, bytes);
      }
      LegacyGif gif = new LegacyGif(bytes);
      if (gif.movie == null) throw new IOException("GIF could not be decoded");
      target.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      target.setImageDrawable(gif);
    } catch (Exception error) {
      Log.w("IsekaiTalk", "Default emotion image unavailable: " + emotion, error);
    }
  }

  /**
   * Decodes cached bytes into the view. Views tagged not to animate get a still bitmap. API 28+
   * uses `ImageDecoder` and starts any animation. Older versions send bytes starting with "GIF" to
   * `LegacyGif` and everything else to `BitmapFactory`. A decode failure is ignored, keeping the
   * current image.
   */
  void setAvatar(ImageView target, byte[] bytes) {
    try {
      if (Boolean.FALSE.equals(target.getTag(R.id.avatar_should_animate))) {
        // Animation is disabled for this view: show a still bitmap only.
        Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame != null) target.setImageBitmap(frame);
        return;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(bytes));
        Drawable drawable = ImageDecoder.decodeDrawable(source);
        target.setImageDrawable(drawable);
        if (drawable instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) drawable).start();
      } else if (bytes.length > 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
        target.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        target.setImageDrawable(new LegacyGif(bytes));
      } else {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) target.setImageBitmap(bitmap);
      }
    } catch (Exception ignored) {}
  }

  /**
   * Drops the session locally. Bumping `epoch` first makes every pending reply a no-op. Clearing
   * both image maps keeps one account's avatars from being shown to the next login.
   */
  void logoutLocal() {
    epoch += 1;
    token = "";
    roomId = "";
    snapshot = new JSONObject();
    refreshing = false; sending = false; authenticating = false; pendingId = "";
    images.clear();
    loadingImages.clear();
    showLogin();
  }

  /**
   * Back moves out of a room to the list, then from another tab to the rooms tab, and only then
   * leaves the activity.
   */
  @Override public void onBackPressed() {
    if (!roomId.isEmpty()) openHome();
    else if (!token.isEmpty() && !tab.equals("채팅방")) {
      tab = "채팅방";
      showHome();
    }
    else super.onBackPressed();
  }
}
