/*
 * Builds and refreshes the mobile chat room screen: a header with the title and options, a stage
 * holding the message history, a scrolling column of other members with speech bubbles, the user's
 * own portrait and bubble, and a bottom composer. open wires these views into the activity's
 * shared fields (input, emotion, send, connection) and starts a one-second tick that publishes
 * typing state and calls render. render reads the current room JSON and uses ChatRules to pick
 * active statements, latest messages and the peer order; string digests and keys limit rebuilding
 * to the parts whose inputs changed. Typing in the composer switches the own bubble to draft text
 * and redraws the own image, while pause and stop cancel the tick and withdraw a published typing
 * flag.
 */
package kr.brivolor.isekaitalk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one room's views and render state; an instance counts as current only while
 * activity.mobileChat points to it, which the tick and the keyboard listener both check before
 * doing anything.
 */
final class MobileChat {
    final MainActivity activity;
    ChatStage stage;
    ScrollView history;
    LinearLayout logs;
    PeerColumn peers;
    ScrollView peerScroll;
    FrameLayout ownImage;
    TextView ownName;
    MobileSpeechBubble ownBubble;
    TextView ownText;
    TextView roomTitle;
    Button latestButton;
    /**
     * True while the history sits within 24dp of its end; after a log rebuild render then scrolls
     * to the bottom, otherwise it restores the old offset and may show latestButton.
     */
    boolean follow = true;
    /**
     * True while the input holds any text, in which case the own bubble shows the draft instead of
     * ownStatement.
     */
    boolean draftMode = false;
    String ownStatement = "";
    /**
     * Id of the newest message seen by the last render, compared to tell whether a new message
     * arrived.
     */
    String lastMessageId = "";
    /**
     * Key built from member, emotion and display settings for the last own viewport; an equal key
     * skips rebuilding it.
     */
    String imageKey = "";
    JSONObject ownMember = new JSONObject();
    /**
     * Time of the last typing publish, used to repeat a true signal at most once every 2000 ms.
     */
    long lastTyping = 0;
    /**
     * Time of the last text change, or 0 once the input is emptied; input counts as typing for
     * 6000 ms after it.
     */
    long lastInput = 0;
    /**
     * Last state sent through activity.typing, so a false signal goes out only after a true one
     * did.
     */
    boolean publishedTyping;
    /**
     * Full JSON text of the messages array at the last rebuild; the log views are recreated only
     * when it differs.
     */
    String logKey = "";
    ViewTreeObserver.OnGlobalLayoutListener keyboard;

    MobileChat(MainActivity activity) { this.activity = activity; }

    /**
     * Needs text and an edit within the last 6000 ms: a draft left untouched for 7 s counts as not
     * typing even though the field is not empty.
     */
    boolean inputTyping() {
        return activity.input != null && activity.input.length() > 0 && System.currentTimeMillis() - lastInput < 6000;
    }
    /**
     * Sends only on a change or as a refresh: a true target goes out if nothing was published yet
     * or 2000 ms have passed, a false target only if true was published, and nothing at all
     * without a token. Typing steadily with the 1000 ms tick gives sends at about 0, 2000 and 4000
     * ms.
     */
    void publishTyping() {
        boolean target = inputTyping() && activity.resumed;
        long now = System.currentTimeMillis();
        if (activity.token.isEmpty() || !(target && (!publishedTyping || now - lastTyping >= 2000) || !target && publishedTyping)) return;
        lastTyping = now;
        publishedTyping = target;
        activity.typing(activity.roomId, target);
    }
    /**
     * Removing the pending tick first keeps repeated resume calls from starting two loops side by
     * side.
     */
    void resume() { activity.ui.removeCallbacks(tick); activity.ui.post(tick); }
    void pause() {
        activity.ui.removeCallbacks(tick);
        // Withdraws a published typing flag so other members stop seeing the user typing while the
        // screen is paused.
        if (publishedTyping) { publishedTyping = false; activity.typing(activity.roomId, false); }
    }
    void stop() {
        pause();
        if (peers != null) peers.clear();
        // The keyboard listener sits on the window's observer and would outlive this room.
        activity.root.getViewTreeObserver().removeOnGlobalLayoutListener(keyboard);
    }
    final Runnable tick = new Runnable() { public void run() {
        // When another chat has replaced this one or the activity is paused the runnable returns
        // without rescheduling, so resume must post it again.
        if (activity.mobileChat != MobileChat.this || !activity.resumed) return;
        publishTyping();
        // render(false) returns early while the digest is unchanged; the per-second call lets
        // time-based states such as speaking windows expire on screen.
        render(false);
        activity.ui.postDelayed(this, 1000);
    } };

    int dp(float value) { return activity.dp(value); }
    /**
     * Header button with a large glyph on a transparent background; the label becomes the content
     * description because the glyph alone does not describe the action.
     */
    Button icon(String text, String label, Runnable action) {
        Button b = activity.button(text, false, action);
        b.setTextColor(0xff111111);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setTextSize(23);
        b.setPadding(0, 0, 0, 0);
        b.setContentDescription(label);
        return b;
    }

    /**
     * Saves the room id as "last-room" and clears readId and chatDigest, so the first render marks
     * the newest message read and cannot be skipped; then rebuilds the whole screen on a fresh
     * activity shell. The closing order matters: render(true) draws from cached state, resume
     * starts the tick and refresh(true) fetches new data.
     */
    void open(String nextRoomId) {
        activity.roomId = nextRoomId;
        activity.display.prefs().edit().putString("last-room", nextRoomId).apply();
        activity.readId = "";
        activity.chatDigest = "";

        activity.shell();
        activity.contentGutter = 12;
        activity.root.setBackgroundColor(0xfff7f7f7);
        LinearLayout header = activity.horizontal();
        header.addView(icon("◀", "채팅방 목록", () -> activity.openHome()),
            new LinearLayout.LayoutParams(dp(44), dp(52)));
        roomTitle = activity.title("채팅방", 20);
        roomTitle.setMaxLines(1);
        roomTitle.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(roomTitle, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(icon("•••", "방 옵션", () -> activity.roomOptions()),
            new LinearLayout.LayoutParams(dp(48), dp(52)));
        activity.root.addView(header, new LinearLayout.LayoutParams(-1, dp(60)));
        activity.connection = activity.text("", 11, MainActivity.MUTED);
        activity.connection.setVisibility(View.GONE);
        // The connection line starts hidden; tapping it forces a refresh.
        activity.connection.setOnClickListener(v -> activity.refresh(true));
        activity.full(activity.root, activity.connection);

        // Stacks the full-size stage under a composer that floats at the bottom.
        FrameLayout body = new FrameLayout(activity) {
            @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                // Keep the stage's footer space in step with the composer's height.
                View composer = findViewWithTag("mobile-composer");
                if (stage != null && composer != null) {
                    // With a composer measured at 140 px and dp(16) at 48 px the footer becomes
                    // 188 px; requesting layout only when the value differs stops every layout
                    // pass from queuing another.
                    int height = composer.getMeasuredHeight() + dp(16);
                    if (stage.footerHeight != height) { stage.footerHeight = height; stage.requestLayout(); }
                }
            }
        };
        stage = new ChatStage(activity);

        history = new ScrollView(activity);
        history.setClipChildren(true);
        history.setClipToPadding(true);
        history.setFillViewport(false);
        history.setVerticalScrollBarEnabled(true);
        history.setScrollbarFadingEnabled(false);
        history.setScrollBarSize(dp(2));
        logs = activity.vertical();
        logs.setPadding(dp(8), dp(12), dp(6), dp(12));
        history.addView(logs);
        // Clip bounds follow each size change so content stays inside the scroll view's own
        // rectangle.
        history.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            history.setClipBounds(new Rect(0, 0, right - left, bottom - top)));

        peerScroll = new ScrollView(activity);
        peerScroll.setClipChildren(true);
        peerScroll.setClipToPadding(true);
        peerScroll.setVerticalScrollBarEnabled(true);
        peerScroll.setScrollBarSize(dp(2));
        peers = new PeerColumn(activity);
        peers.setPadding(dp(2), dp(8), dp(10), dp(8));
        peers.setClipChildren(true);
        peerScroll.addView(peers);
        peerScroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            peerScroll.setClipBounds(new Rect(0, 0, right - left, bottom - top)));

        ownImage = new FrameLayout(activity);
        ownName = activity.text("", 19, MainActivity.INK);
        ownName.setGravity(Gravity.CENTER);
        ownName.setMaxLines(4);
        ownBubble = new MobileSpeechBubble(activity, true);
        ScrollView ownScroll = new ScrollView(activity);
        ownScroll.setVerticalScrollBarEnabled(true);
        ownScroll.setScrollbarFadingEnabled(false);
        ownScroll.setScrollBarSize(dp(2));
        ownScroll.setFillViewport(false);
        LinearLayout ownContent = activity.vertical();
        ownContent.setGravity(Gravity.CENTER_HORIZONTAL);
        ownText = activity.text("", 16, 0xff111111);
        ownText.setLineSpacing(dp(2), 1.08f);
        ownText.setGravity(Gravity.START);
        ownText.setTextIsSelectable(true);
        ownContent.addView(ownText, new LinearLayout.LayoutParams(-2, -2));
        ownScroll.addView(ownContent);
        ownBubble.addView(ownScroll, new FrameLayout.LayoutParams(-1, -2));
        // Turns following back on, jumps to the end and hides itself.
        latestButton = activity.button("새 메시지 ↓", false, () -> {
            follow = true;
            scrollHistoryToEnd();
            latestButton.setVisibility(View.GONE);
        });
        latestButton.setTextSize(11);
        latestButton.setBackground(activity.bg(0xffffffff, 20));
        latestButton.setElevation(dp(4));
        latestButton.setVisibility(View.GONE);
        // The stage receives the history, peer column, own image, name, bubble and latest button,
        // and fills the body.
        stage.bind(history, peerScroll, ownImage, ownName, ownBubble, latestButton);
        body.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        history.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            // Follow comes from the distance left to the end: logs 2000 px, history 800 px and y
            // 1150 px leave 50 px, under a dp(24) of 72 px, so follow turns on and the button
            // hides.
            follow = logs.getHeight() - history.getHeight() - y < dp(24);
            if (follow) latestButton.setVisibility(View.GONE);
        });

        LinearLayout composer = activity.horizontal();
        // The tag lets the body's onLayout find the composer to size the stage footer.
        composer.setTag("mobile-composer");
        composer.setPadding(dp(10), dp(4), dp(4), dp(4));
        composer.setBackground(activity.bg(0xffffffff, 40));
        composer.setElevation(dp(10));
        activity.input = activity.field("메시지 입력", false);
        activity.input.setBackgroundColor(Color.TRANSPARENT);
        activity.input.setPadding(dp(4), dp(9), dp(2), dp(9));
        activity.input.setTextSize(16);
        activity.input.setSingleLine(false);
        activity.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        activity.input.setMinLines(1);
        activity.input.setMaxLines(3);
        activity.input.setMinHeight(dp(48));
        activity.input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Caps a message at 10000 characters, matching the content description.
        activity.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)});
        activity.input.setContentDescription("메시지 입력, 최대 10000자, 줄바꿈 가능");
        composer.addView(activity.input, new LinearLayout.LayoutParams(0, -2, 1));
        activity.emotion = new Spinner(activity);
        // The selected position, 0 to 5, is what EmotionRules.ownSlot receives, so the order of
        // these labels carries meaning.
        activity.emotion.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item,
            new String[]{"자동", "기본", "웃음", "눈물", "화남", "놀람"}));
        activity.emotion.setContentDescription("표정 선택");
        activity.emotion.setBackgroundColor(Color.TRANSPARENT);
        composer.addView(activity.emotion, new LinearLayout.LayoutParams(dp(70), dp(48)));
        // The button has no text; the arrow is drawn by the SendArrow foreground.
        activity.send = activity.button("", true, () -> activity.sendMessage());
        activity.send.setBackground(activity.bg(0xff305ba6, 28));
        activity.send.setPadding(0, 0, 0, 0);
        activity.send.setMinWidth(0);
        activity.send.setMinimumWidth(0);
        activity.send.setForeground(new SendArrow());
        activity.send.setContentDescription("메시지 전송");
        composer.addView(activity.send, new LinearLayout.LayoutParams(dp(48), dp(48)));
        FrameLayout.LayoutParams composerLayout = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        composerLayout.setMargins(dp(2), dp(8), dp(2), dp(10));
        body.addView(composer, composerLayout);
        activity.weight(activity.root, body);

        // Every edit refreshes the draft flag, own bubble, own image and typing signal; emptying
        // the input sets lastInput to 0, so typing ends at once and the bubble falls back to
        // ownStatement.
        activity.input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                draftMode = value.length() > 0;
                lastInput = draftMode ? System.currentTimeMillis() : 0;
                updateOwnText();
                updateOwnImage();
                publishTyping();
            }
            public void afterTextChanged(Editable value) {}
        });
        // From API 30 the root insets report IME visibility directly; otherwise a keyboard is
        // assumed when more than dp(150) separates the root view's bottom from the visible frame.
        // The listener is kept in keyboard so stop can remove it.
        activity.root.getViewTreeObserver().addOnGlobalLayoutListener(keyboard = () -> {
            if (stage == null || activity.mobileChat != MobileChat.this) return;
            Rect visible = new Rect();
            activity.root.getWindowVisibleDisplayFrame(visible);
            boolean estimatedKeyboard = activity.root.getRootView().getHeight() - visible.bottom > dp(150);
            boolean imeVisible = Build.VERSION.SDK_INT >= 30 && activity.root.getRootWindowInsets() != null
                ? activity.root.getRootWindowInsets().isVisible(WindowInsets.Type.ime()) : estimatedKeyboard;
            stage.setKeyboard(imeVisible);
        });
        activity.emotion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { updateOwnImage(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        render(true);
        resume();
        activity.refresh(true);
    }
    /**
     * Scrolls to content height minus viewport plus bottom padding, floored at 0 so a short log
     * stays at the top.
     */
    void scrollHistoryToEnd() {
        history.scrollTo(0, Math.max(0, logs.getHeight() - history.getHeight() + history.getPaddingBottom()));
    }

    /**
     * Turns the room JSON into models, returns early on an empty room or an unchanged digest
     * unless forced, then updates the title, log, peer column and own area, and finally marks the
     * newest message read.
     */
    void render(boolean force) {
        JSONObject room = activity.currentRoom();
        if (room.length() == 0) return;
        JSONArray members = activity.array(room, "members");
        JSONArray log = activity.array(room, "messages");
        String myId = activity.object(activity.snapshot, "me").optString("id");
        Map<String, String> representatives = new LinkedHashMap<>();
        Map<String, JSONObject> membersById = new HashMap<>();
        // Starts from the snapshot's own record and is replaced by the room's member entry with
        // the same id when one exists.
        ownMember = activity.object(activity.snapshot, "me");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = activity.at(members, i);
            membersById.put(member.optString("id"), member);
            // Blocked members are left out of representatives and peers but stay in membersById,
            // so their log lines still show names.
            if (!member.optBoolean("blocked")) representatives.put(member.optString("id"), member.optString("characterId"));
            if (member.optString("id").equals(myId)) ownMember = member;
        }
        List<ChatRules.Message> messages = new ArrayList<>();
        for (int i = 0; i < log.length(); i++) {
            JSONObject item = activity.at(log, i);
            // System messages get an empty userId, which logEntry treats as a centred notice.
            messages.add(new ChatRules.Message(item.optString("id"), item.optBoolean("system") ? "" : item.optString("userId"),
                item.optString("characterId"), item.optString("text"), item.optString("at"), activity.timestamp(item.optString("at")),
                item.optString("emotion", "neutral")));
        }
        // Local time shifted by serverOffsetMs, so ChatRules compares it against server timestamps
        // on the same scale.
        long at = System.currentTimeMillis() + activity.serverOffsetMs;
        Map<String, ChatRules.Message> active = ChatRules.active(messages, representatives, at);
        Set<String> activeIds = new HashSet<>();
        for (ChatRules.Message message : active.values()) activeIds.add(message.id);
        Map<String, ChatRules.Message> latest = ChatRules.latest(messages, representatives);
        List<ChatRules.Peer> peerInputs = new ArrayList<>();
        for (JSONObject member : membersById.values()) {
            if (!member.optBoolean("blocked")) {
                peerInputs.add(new ChatRules.Peer(member.optString("id"), member.optBoolean("typing"),
                    activity.timestamp(member.optString("lastActivity"))));
            }
        }
        List<ChatRules.Peer> peerList = ChatRules.peers(peerInputs, latest, myId, at);
        // Joins peer ids in order, so a reordering alone changes the digest.
        String peerIdentity = peerList.stream().map(peer -> peer.id).collect(Collectors.joining("|"));
        // Skip the rebuild when nothing visible has changed since the last render.
        String digest = room.toString() + activeIds + peerIdentity + inputTyping() + ChatRules.speaking(active.get(myId), at)
            + messages.stream().filter(item -> ChatRules.speaking(item, at)).map(item -> item.id).collect(Collectors.joining("|"));
        // The digest is stored before drawing; force, used by open, draws even when it matches.
        if (!force && digest.equals(activity.chatDigest)) return;
        activity.chatDigest = digest;

        // For "Tavern" with 4 members the text is "Tavern  4명"; from the last double space on, the
        // count is drawn grey at 72% size.
        SpannableString title = new SpannableString(room.optString("title", "채팅방") + "  " + members.length() + "명");
        int mark = title.toString().lastIndexOf("  ");
        title.setSpan(new ForegroundColorSpan(0xff888888), Math.max(0, mark), title.length(), 0);
        title.setSpan(new RelativeSizeSpan(0.72f), Math.max(0, mark), title.length(), 0);
        roomTitle.setText(title);

        String newestId = messages.isEmpty() ? "" : messages.get(messages.size() - 1).id;
        // Lets the latest button appear only when a new message arrived, not on edits to older
        // ones.
        boolean sameLatest = newestId.equals(lastMessageId);
        lastMessageId = newestId;
        String nextLogKey = log.toString();
        if (!nextLogKey.equals(logKey)) {
            logKey = nextLogKey;
            // Scroll offset and follow are captured before removeAllViews empties the log;
            // restoring is posted so it runs after the new children are laid out.
            int scrollY = history.getScrollY();
            boolean followSnapshot = follow;
            logs.removeAllViews();
            for (ChatRules.Message message : messages) logEntry(message, membersById.get(message.userId));
            history.post(() -> {
                if (followSnapshot) scrollHistoryToEnd();
                else history.scrollTo(0, scrollY);
            });
            if (!followSnapshot && !sameLatest) latestButton.setVisibility(View.VISIBLE);
        }

        List<PeerColumn.Entry> rendered = new ArrayList<>();
        for (ChatRules.Peer peer : peerList) {
            JSONObject member = membersById.get(peer.id);
            ChatRules.Message message = active.get(peer.id);
            boolean speaking = ChatRules.speaking(message, at);
            // The model joins every input the row drawing uses, including display sizes and
            // offsets, so it works as the row's change key for PeerColumn.
            String model = member.optString("characterId") + member.optLong("avatarRevision") + member.optString("name")
                + member.optString("characterName") + member.optString("userName") + member.optBoolean("typing")
                + activity.array(member, "avatarKinds") + (message == null ? "" : message.id + message.text) + speaking
                + activity.display.peerScale() + activity.display.peerHeight()
                + activity.display.peerWidth() + activity.display.offset(member, false) + activity.display.offsetX(member, false)
                + activity.display.area(member, false);
            rendered.add(new PeerColumn.Entry(peer.id, model, peer.activity, () -> peer(member, message, speaking)));
        }
        // Front identity is compared around sync; when it changes, the peer column scrolls to its
        // bottom after 450 ms.
        String focusIdentity = peers.front();
        peers.sync(rendered);
        if (!focusIdentity.equals(peers.front())) peerScroll.postDelayed(() -> peerScroll.scrollTo(0,
            Math.max(0, peers.getHeight() - peerScroll.getHeight())), 450);

        ownName.setText(identity(ownMember, true));
        ChatRules.Message ownMessage = active.get(myId);
        ownStatement = ownMessage == null ? "" : ownMessage.text;
        // The message's emotion applies only during its speaking window, otherwise "base".
        ownMemberEmotion = ChatRules.speaking(ownMessage, at) ? ownMessage.emotion : "base";
        updateOwnText();
        updateOwnImage();

        // readId remembers what was reported, so markRead runs once per new newest message.
        if (!newestId.isEmpty() && !newestId.equals(activity.readId)) {
            activity.readId = newestId;
            activity.markRead(activity.roomId, newestId);
        }
    }
    /**
     * Emotion of the user's own active statement as render last saw it, or "base"; updateOwnImage
     * passes it to EmotionRules.ownSlot.
     */
    String ownMemberEmotion = "base";
    CharSequence identity(JSONObject member, boolean own) { return identity(member, own, own ? 19 : 12); }
    /**
     * Character name in bold, falling back to name and then "캐릭터"; a user name is appended in
     * brackets, on a new line for the own label and the same line for peers. Its size ratio is
     * (mainSize - 3) / mainSize, so at 19 it is 16/19 and the suffix shows 3 units smaller.
     */
    static CharSequence identity(JSONObject member, boolean own, float mainSize) {
        String characterName = member.optString("characterName", "");
        if (characterName.isEmpty()) characterName = member.optString("name", "캐릭터");
        String userName = member.optString("userName", "");
        String text = characterName + (userName.isEmpty() ? "" : (own ? "\n[" : " [") + userName + "]");
        SpannableString value = new SpannableString(text);
        value.setSpan(new StyleSpan(Typeface.BOLD), 0, characterName.length(), 0);
        // Styles the suffix only when a user name was appended.
        if (text.length() > characterName.length()) {
            value.setSpan(new StyleSpan(Typeface.NORMAL), characterName.length(), text.length(), 0);
            value.setSpan(new RelativeSizeSpan((mainSize - 3f) / mainSize), characterName.length(), text.length(), 0);
            value.setSpan(new ForegroundColorSpan(own ? MainActivity.INK : MainActivity.MUTED), characterName.length(), text.length(), 0);
        }
        return value;
    }

    /**
     * System items become small centred notices; others become one selectable line of speaker, " :
     * ", text and a small grey time.
     */
    void logEntry(ChatRules.Message item, JSONObject sender) {
        if (item.userId.isEmpty()) {
            TextView notice = activity.text(item.text, 11, MainActivity.MUTED);
            notice.setGravity(Gravity.CENTER);
            notice.setPadding(dp(6), dp(8), dp(6), dp(8));
            activity.full(logs, notice);
            return;
        }
        // An unknown sender gets a placeholder member, so the line still has a name.
        CharSequence who = identity(sender == null ? activity.data("characterName", "캐릭터", "userName", "") : sender, false);
        CharSequence spoken = TextUtils.concat(who, " : ");
        SpannableString spannable = new SpannableString(TextUtils.concat(spoken, item.text, "  " + activity.time(item.at)));
        // For "Aria [kim]" (10 chars) plus " : " and text "hi", metaStart is 15, and the spans
        // cover only the time suffix from there.
        int metaStart = spoken.length() + item.text.length();
        spannable.setSpan(new RelativeSizeSpan(0.72f), metaStart, spannable.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(0xff999999), metaStart, spannable.length(), 0);
        TextView text = activity.text("", 12, 0xff111111);
        text.setText(spannable);
        text.setLineSpacing(dp(1), 1.03f);
        text.setTextIsSelectable(true);
        activity.gap(logs, 5);
        activity.full(logs, text);
    }

    /**
     * Builds one peer row: a portrait column with name and character viewport, then either a
     * speech bubble or an empty filler that keeps the same weighted layout.
     */
    View peer(JSONObject member, ChatRules.Message message, boolean spoken) {
        LinearLayout item = new PeerRow(activity, activity.display.peerWidth());
        item.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout portrait = activity.vertical();
        TextView name = activity.text("", 13, 0xff111111);
        name.setTextSize(12.666667f);
        name.setText(identity(member, false, 12.666667f));
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(4);
        activity.full(portrait, name);
        // Typing outranks the spoken emotion, which outranks "base".
        portrait.addView(activity.display.viewport(member, member.optBoolean("typing") ? "typing" : spoken ? message.emotion : "base", false),
            new LinearLayout.LayoutParams(-1, dp(activity.display.peerHeight())));
        item.addView(portrait, new LinearLayout.LayoutParams(dp(activity.display.peerWidth()), -2));
        if (message != null) {
            MobileSpeechBubble bubble = new MobileSpeechBubble(activity, false);
            // The bubble is capped at dp(154); longer text scrolls inside it.
            bubble.limitHeight = dp(154);
            ScrollView textScroll = new ScrollView(activity);
            textScroll.setScrollBarSize(dp(2));
            textScroll.setVerticalScrollBarEnabled(true);
            textScroll.setScrollbarFadingEnabled(false);
            TextView text = activity.text(message.text, 11, 0xff111111);
            text.setLineSpacing(dp(1), 1.05f);
            text.setTextIsSelectable(true);
            textScroll.addView(text);
            bubble.addView(textScroll, new FrameLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
            layout.setMargins(dp(2), dp(6), 0, dp(6));
            item.addView(bubble, layout);
        } else {
            item.addView(activity.text("", 10, MainActivity.MUTED), new LinearLayout.LayoutParams(0, -2, 1));
        }
        return item;
    }
    /**
     * Bubble width follows the widest line: a 150 px line plus dp(36) is clamped between dp(120)
     * and dp(270). Splitting with -1 keeps trailing empty lines, and INVISIBLE rather than GONE
     * keeps the bubble's space in the layout.
     */
    void updateOwnText() {
        String value = draftMode ? activity.input.getText().toString() : ownStatement;
        // Setting text only on a change keeps the user's selection in the own text.
        if (!value.contentEquals(ownText.getText())) ownText.setText(value);
        float width = 0;
        for (String line : value.split("\n", -1)) width = Math.max(width, ownText.getPaint().measureText(line));
        ownBubble.preferredWidth = Math.max(dp(120), Math.min(dp(270), (int) Math.ceil(width) + dp(36)));
        ownBubble.setVisibility(value.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        stage.requestLayout();
    }
    void updateOwnImage() {
        // The slot comes from the spinner position, typing state, draft text and the last spoken
        // emotion; position 0 is used while the spinner does not exist.
        String emotion = EmotionRules.ownSlot(activity.emotion == null ? 0 : activity.emotion.getSelectedItemPosition(),
            inputTyping(), activity.input.getText().toString(), ownMemberEmotion);
        String key = ownMember.optString("id") + ownMember.optString("characterId") + ownMember.optLong("avatarRevision") + emotion
            + activity.display.scale(ownMember) + ":" + activity.display.height(ownMember) + ":" + activity.display.offset(ownMember, true)
            + ":" + activity.display.offsetX(ownMember, true) + ":" + activity.display.area(ownMember, true);
        // Equal keys mean the same face and display settings, so the existing viewport stays.
        if (key.equals(imageKey)) return;
        imageKey = key;
        ownImage.removeAllViews();
        CharacterViewport face = activity.display.viewport(ownMember, emotion, true);
        ownImage.addView(face, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * "전송" maps to the standard description and "전송 중" dims the button to half alpha; the text
     * stays empty and a fresh arrow is set as foreground.
     */
    void sendState(String label) {
        activity.send.setText("");
        activity.send.setContentDescription(label.equals("전송") ? "메시지 전송" : label);
        activity.send.setAlpha(label.equals("전송 중") ? .5f : 1f);
        activity.send.setForeground(new SendArrow());
    }
    /**
     * Draws a white arrowhead centred in the bounds: tip 12dp above centre, wings 10dp to each
     * side and 9dp below, with a notch 4dp below centre.
     */
    final class SendArrow extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        SendArrow() { paint.setColor(0xffffffff); }
        @Override public void draw(Canvas canvas) {
            Rect area = getBounds();
            float x = area.exactCenterX();
            float y = area.exactCenterY();
            Path arrow = new Path();
            arrow.moveTo(x, y - dp(12));
            arrow.lineTo(x + dp(10), y + dp(9));
            arrow.lineTo(x, y + dp(4));
            arrow.lineTo(x - dp(10), y + dp(9));
            arrow.close();
            canvas.drawPath(arrow, paint);
        }
        @Override public void setAlpha(int value) { paint.setAlpha(value); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Reported as translucent because only the arrow is painted and the rest of the bounds
         * stays transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
