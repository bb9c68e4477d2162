/*
 * Lays out the chat screen by hand: the message log across the top, narrowed to the left column
 * while the keyboard shows; the peer list below it; the own character image, name and speech
 * bubble in the right column; and a small latest view pinned to the log's bottom-right corner.
 * bind() must supply all six children before measuring or layout do anything. geometry() derives
 * the column split and row positions from the height above the footer, and both onMeasure and
 * onLayout call it so they agree. Non-compact layouts also record the own image size in
 * SharedPreferences.
 */
package kr.brivolor.isekaitalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import java.util.Arrays;

final class ChatStage extends ViewGroup {
    private final float density;
    View ownImage;
    View ownName;
    View ownBubble;
    View logs;
    View peers;
    View latest;
    /**
     * Pixels reserved at the bottom; changing this field does not request layout by itself.
     */
    int footerHeight;
    boolean keyboard;
    int split;
    int logHeight;
    int imageTop;
    int nameTop;
    int maxBubble;

    ChatStage(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Rounds to the nearest pixel for non-negative values: 12 dp at density 2.625 is 31.5 + 0.5,
     * giving 32.
     */
    int dp(float value) { return (int) (value * density + .5f); }

    void bind(View logs, View peers, View ownImage, View ownName, View ownBubble, View latest) {
        this.logs = logs;
        this.peers = peers;
        this.ownImage = ownImage;
        this.ownName = ownName;
        this.ownBubble = ownBubble;
        this.latest = latest;
        // ownImage is added first, so it is drawn beneath the other children.
        for (View child : Arrays.asList(ownImage, logs, peers, ownName, ownBubble, latest)) addView(child);
    }

    void setKeyboard(boolean value) {
        if (keyboard == value) return;
        keyboard = value;
        requestLayout();
    }

    boolean compact(int width, int height) {
        // Compact when the keyboard shows, when the height is under 360 dp, or when the width
        // exceeds 1.15 times the height.
        return keyboard || height < dp(360) || width > height * 1.15f;
    }

    void geometry(int width, int height) {
        // The panel is the area above the footer, at least 100 dp tall.
        int panel = Math.max(dp(100), height - footerHeight);
        boolean compact = compact(width, panel);
        // Example at density 1, width 400, height 800, footer 100: panel 700, not compact, split
        // 176, logHeight 224, imageTop 700 - 252 = 448.
        split = (int) (width * (compact ? .43f : .44f));
        logHeight = Math.max(dp(56), (int) (panel * (compact ? .46f : .32f)));
        imageTop = panel - Math.max(dp(60), (int) (panel * (compact ? .49f : .36f)));
        // The name sits 6 dp above the image, assuming 44 dp before it has been bound.
        nameTop = Math.max(dp(2), imageTop - (ownName == null ? dp(44) : ownName.getMeasuredHeight()) - dp(6));
        // In compact mode the bubble may use the space from the top down to the name; otherwise it
        // sits below the log, so the log height is subtracted too.
        maxBubble = Math.max(dp(48), (compact ? nameTop : nameTop - logHeight) - dp(compact ? 8 : 12));
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        if (logs == null) return;
        // The name is measured before geometry() because nameTop reads its measured height.
        ownName.measure(MeasureSpec.makeMeasureSpec(Math.max(1, (int) (width * .56f) - dp(4)), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height - footerHeight), MeasureSpec.AT_MOST));
        geometry(width, height);
        int leftWidth = split - dp(6);
        int rightWidth = width - split - dp(4);
        int logRight = keyboard ? leftWidth : width - dp(4);
        measureExact(logs, logRight, logHeight);
        measureExact(peers, leftWidth, Math.max(dp(1), height - footerHeight - logHeight - dp(12)));
        measureExact(ownImage, rightWidth, height - imageTop);
        int fitWidth = Math.max(dp(50), rightWidth - dp(2));
        // ownBubble must be a MobileSpeechBubble; its width is its preferred width, at least 50 dp
        // and at most the right column minus 2 dp, and maxBubble caps its height.
        int desired = Math.max(dp(50), ((MobileSpeechBubble) ownBubble).preferredWidth);
        ownBubble.measure(MeasureSpec.makeMeasureSpec(Math.min(fitWidth, desired), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxBubble, MeasureSpec.AT_MOST));
        latest.measure(MeasureSpec.makeMeasureSpec(dp(120), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dp(40), MeasureSpec.AT_MOST));
    }

    void measureExact(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (logs == null) return;
        int width = r - l;
        int height = b - t;
        geometry(width, height);
        // Unlike geometry(), this check uses the height above the footer without the 100 dp floor.
        boolean compact = compact(width, height - footerHeight);
        logs.layout(0, 0, logs.getMeasuredWidth(), logHeight);
        peers.layout(0, logHeight + dp(12), peers.getMeasuredWidth(), height - footerHeight);
        ownImage.layout(split, imageTop, width - dp(4), height);
        ownName.layout(split, nameTop, width - dp(4), nameTop + ownName.getMeasuredHeight());
        // The bubble is centred in the right column.
        int bubbleLeft = split + ((width - split) - ownBubble.getMeasuredWidth()) / 2;
        int bubbleTop = compact ? dp(2) : logHeight + dp(4);
        ownBubble.layout(bubbleLeft, bubbleTop, bubbleLeft + ownBubble.getMeasuredWidth(), bubbleTop + ownBubble.getMeasuredHeight());
        int latestLeft = logs.getRight() - latest.getMeasuredWidth() - dp(6);
        int latestTop = logs.getBottom() - latest.getMeasuredHeight() - dp(6);
        latest.layout(latestLeft, latestTop, latestLeft + latest.getMeasuredWidth(), latestTop + latest.getMeasuredHeight());
        if (!compact) {
            MainActivity activity = (MainActivity) getContext();
            SharedPreferences prefs = activity.display.prefs();
            // Writes only when the stored own image size differs, and compact layouts are never
            // recorded.
            if (prefs.getInt("preview-own-width", 0) != ownImage.getWidth()
                    || prefs.getInt("preview-own-height", 0) != ownImage.getHeight()) {
                prefs.edit().putInt("preview-screen-width", activity.getResources().getDisplayMetrics().widthPixels)
                        .putInt("preview-own-width", ownImage.getWidth())
                        .putInt("preview-own-height", ownImage.getHeight()).apply();
            }
        }
    }
}
