/*
 * Keeps per-character and shared peer display settings (scale, height, offsets, exposure edges) in
 * a private preferences file, clamping values through DisplayRules when they are read and saved.
 * viewport turns these settings into a CharacterViewport. openOptions builds a dialog of seven
 * sliders that drives a live CharacterEditor preview, and save writes the values and re-renders
 * either the open chat or the home screen. Owned settings are keyed per character, while all peers
 * share one set of keys.
 */
package kr.brivolor.isekaitalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CharacterDisplay {
	final MainActivity activity;

	CharacterDisplay(MainActivity activity) {
		this.activity = activity;
	}

	SharedPreferences prefs() {
		return activity.getSharedPreferences("character-display", Context.MODE_PRIVATE);
	}

	/**
	 * The key combines a fixed origin with the member and character ids, so each owned character
	 * gets its own entries such as key + "/scale".
	 */
	String key(JSONObject member) {
		return DisplayRules.key("https://chat.app.example", member.optString("id"), member.optString("characterId"));
	}

	/**
	 * An unsaved scale defaults to 1 and an unsaved height to 300 before clamping.
	 */
	float scale(JSONObject member) {
		return DisplayRules.ownScale(prefs().getFloat(key(member) + "/scale", 1));
	}

	int height(JSONObject member) {
		return DisplayRules.ownHeight(prefs().getInt(key(member) + "/height", 300));
	}

	float peerScale() {
		return DisplayRules.peerScale(prefs().getFloat("peer-scale", 1));
	}

	/**
	 * This constant 1 is passed to every viewport and to peerHeight.
	 */
	float fraction() {
		return 1;
	}

	/**
	 * Owned reads key + "/offset", while peers share "peer-offset"; the default is 0dp.
	 */
	int offset(JSONObject member, boolean owned) {
		return DisplayRules.offset(prefs().getInt(owned ? key(member) + "/offset" : "peer-offset", 0));
	}

	/**
	 * Each of the four edges defaults to 0; peers share the "peer/area-*" keys.
	 */
	DisplayRules.Exposure area(JSONObject member, boolean owned) {
		String prefix = owned ? key(member) : "peer";
		return new DisplayRules.Exposure(
			prefs().getInt(prefix + "/area-top", 0), prefs().getInt(prefix + "/area-bottom", 0),
			prefs().getInt(prefix + "/area-left", 0), prefs().getInt(prefix + "/area-right", 0)
		);
	}

	int offsetX(JSONObject member, boolean owned) {
		return DisplayRules.offset(prefs().getInt(owned ? key(member) + "/offset-x" : "peer-offset-x", 0));
	}

	float peerWidth() {
		// The peer exposure width is computed from a base of 83.2 and never goes below 83.2.
		return Math.max(83.2f, area(currentMember(), false).width(83.2f));
	}

	float peerHeight() {
		return area(currentMember(), false).height(DisplayRules.peerHeight(peerScale(), fraction()));
	}

	/**
	 * Owned views use their own scale and stored height, while peers use peerScale and height 0;
	 * the offsets and exposure are set after construction.
	 */
	CharacterViewport viewport(JSONObject member, String emotion, boolean owned) {
		CharacterViewport view = new CharacterViewport(activity, activity.avatar(member, 220, emotion),
				owned ? scale(member) : peerScale(), owned ? height(member) : 0, fraction(), owned);
		view.offsetDp = offset(member, owned);
		view.offsetXDp = offsetX(member, owned);
		view.exposure = area(member, owned);
		return view;
	}

	JSONObject lastRoom() {
		// The open room id is used when set, else the saved "last-room"; an empty object is
		// returned when no room matches, so members then reads as empty.
		String id = activity.roomId.isEmpty() ? prefs().getString("last-room", "") : activity.roomId;
		JSONArray rooms = activity.array(activity.snapshot, "rooms");
		for (int i = 0; i < rooms.length(); i++) if (id.equals(activity.at(rooms, i).optString("id"))) return activity.at(rooms, i);
		return new JSONObject();
	}

	/**
	 * Returns the room's member entry whose id matches "me", falling back to "me" itself.
	 */
	JSONObject currentMember() {
		JSONObject me = activity.object(activity.snapshot, "me");
		JSONArray members = activity.array(lastRoom(), "members");
		for (int i = 0; i < members.length(); i++) if (activity.at(members, i).optString("id").equals(me.optString("id"))) return activity.at(members, i);
		return me;
	}

	void open(JSONObject member) { openOptions(member, true); }
	void openPeers() { openOptions(currentMember(), false); }

	int[] realOwnSize() {
		// Uses the live own image size if shown, else the stored preview size
		// for this screen width, else the size computed from the stage geometry.
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		// A throwaway ChatStage with a 74dp footer, on a body of the screen minus 24dp wide and
		// 100dp high, supplies split and imageTop for the computed fallback.
		ChatStage stage = new ChatStage(activity);
		stage.footerHeight = activity.dp(74);
		int bodyWidth = screenWidth - activity.dp(24);
		int bodyHeight = activity.getResources().getDisplayMetrics().heightPixels - activity.dp(100);
		stage.geometry(bodyWidth, bodyHeight);
		// Saved preview sizes are reused only if they were stored for this exact screen width.
		boolean sameScreen = prefs().getInt("preview-screen-width", 0) == screenWidth;
		int width = activity.mobileChat != null && activity.mobileChat.ownImage.getWidth() > 0
			? activity.mobileChat.ownImage.getWidth()
			: sameScreen ? prefs().getInt("preview-own-width", bodyWidth - stage.split - activity.dp(4)) : bodyWidth - stage.split - activity.dp(4);
		int height = activity.mobileChat != null && activity.mobileChat.ownImage.getHeight() > 0
			? activity.mobileChat.ownImage.getHeight()
			: sameScreen ? prefs().getInt("preview-own-height", bodyHeight - stage.imageTop) : bodyHeight - stage.imageTop;
		// Both sides are kept at 1 or more so that the preview never gets a zero size.
		return new int[] {Math.max(1, width), Math.max(1, height)};
	}

	View homePreview(JSONObject member) {
		int[] size = realOwnSize();
		return new ScaledCharacterPreview(activity, viewport(member, "base", true), size[0], size[1]);
	}

	void openOptions(JSONObject member, boolean owned) {
		LinearLayout panel = activity.vertical();
		panel.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(16));
		activity.full(panel, activity.text(
			owned ? member.optString("characterName", "내 캐릭터") + " · 이 캐릭터의 설정을 따로 저장합니다."
				: "타 유저 캐릭터 전체에 적용합니다.", 13, MainActivity.MUTED));
		// Progress = (scale − 0.5) × 10 with max 95 covers 0.5–10.0 in steps of 0.1, e.g. a scale
		// of 1.0 gives progress 5.
		SeekBar scale = slider(panel, "캐릭터 배율 (0.5~10배)", 95, Math.round(((owned ? scale(member) : peerScale()) - 0.5f) * 10));
		// Offsets are shifted by 300, so progress 0–600 maps to −300 to 300dp; the edges below are
		// shifted by 1000 to span −1000 to 1000.
		SeekBar offset = slider(panel, "캐릭터 상하 위치 (-300~300dp)", 600, offset(member, owned) + 300);
		SeekBar horizontal = slider(panel, "캐릭터 좌우 위치 (-300~300dp)", 600, offsetX(member, owned) + 300);
		activity.gap(panel, 12);
		activity.full(panel, activity.text("노출 영역 · 사방 경계 조절 (dp)", 14, MainActivity.INK));
		activity.full(panel, activity.text("0은 현재 영역, +는 해당 방향으로 확장, −는 축소입니다.", 13, MainActivity.MUTED));
		DisplayRules.Exposure exposure = area(member, owned);
		SeekBar top = slider(panel, "위쪽 노출 영역", 2000, exposure.top + 1000);
		SeekBar bottom = slider(panel, "아래쪽 노출 영역", 2000, exposure.bottom + 1000);
		SeekBar left = slider(panel, "왼쪽 노출 영역", 2000, exposure.left + 1000);
		SeekBar right = slider(panel, "오른쪽 노출 영역", 2000, exposure.right + 1000);
		TextView status = activity.text("", 12, MainActivity.MUTED);
		activity.full(panel, status);
		int[] size = realOwnSize();
		// For peers, the preview shows the first room member that is neither the given member nor
		// blocked, else a placeholder object.
		JSONObject preview = owned ? member : activity.data("characterName", "타 캐릭터");
		if (!owned) {
			JSONArray members = activity.array(lastRoom(), "members");
			for (int i = 0; i < members.length(); i++) {
				JSONObject item = activity.at(members, i);
				if (!item.optString("id").equals(member.optString("id")) && !item.optBoolean("blocked")) { preview = item; break; }
			}
		}
		CharacterEditor previewView = new CharacterEditor(activity, activity.avatar(preview, 220, "base"), owned, size[0], size[1], owned ? height(member) : 0, scale, horizontal, offset);
		// Recomputes the values from the sliders, rewrites the status line and every label, and
		// redraws the preview with the new exposure.
		Runnable refresh = () -> {
			float value = scale.getProgress() / 10f + 0.5f;
			int up = offset.getProgress() - 300, side = horizontal.getProgress() - 300;
			DisplayRules.Exposure next = new DisplayRules.Exposure(
				top.getProgress() - 1000, bottom.getProgress() - 1000,
				left.getProgress() - 1000, right.getProgress() - 1000
			);
			status.setText(String.format(Locale.KOREAN, "%.1f배 · 좌우 %d / 상하 %ddp\n위 %d / 아래 %d / 왼쪽 %d / 오른쪽 %ddp",
				value, side, up, next.top, next.bottom, next.left, next.right));
			for (SeekBar seek : new SeekBar[]{scale, offset, horizontal, top, bottom, left, right}) {
				// The slider's tag is its label view, and that label's tag is the original label
				// text, so labels are rebuilt each time rather than appended to; the shift is
				// picked by max, 300 for 600 and 1000 otherwise.
				TextView label = (TextView) seek.getTag();
				label.setText(label.getTag() + " · " + (seek == scale ? String.format(Locale.KOREAN, "%.1f", value)
					: Integer.toString(seek.getProgress() - (seek.getMax() == 600 ? 300 : 1000))));
			}
			previewView.refresh(next);
		};
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { refresh.run(); }
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		};
		for (SeekBar seek : new SeekBar[]{scale, offset, horizontal, top, bottom, left, right}) seek.setOnSeekBarChangeListener(listener);
		// Running once up front shows the starting values before any drag.
		refresh.run();
		ScrollView scroll = new ScrollView(activity);
		scroll.setScrollBarSize(activity.dp(2));
		scroll.addView(panel);
		LinearLayout outer = activity.vertical();
		TextView gesture = activity.text("드래그: 위치 · 두 손가락/휠: 배율\n빨간 선: 노출 영역 · 잘린 부분은 흐리게 표시", 12, MainActivity.MUTED);
		gesture.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), activity.dp(6));
		activity.full(outer, gesture);
		// The editor and the scroll area are each capped at a third of the screen height, at 220dp
		// and 300dp respectively.
		int screenPx = activity.getResources().getDisplayMetrics().heightPixels / 3;
		int editorPx = Math.min(activity.dp(220), screenPx);
		outer.addView(previewView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editorPx));
		int scrollPx = Math.min(activity.dp(300), screenPx);
		outer.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scrollPx));
		// Only the positive button stores anything, so Cancel discards slider changes.
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(owned ? "내 캐릭터 · 표시 옵션" : "타 유저 캐릭터 · 표시 옵션")
			.setView(outer)
			.setNegativeButton("취소", null).setNeutralButton("기본값", null)
			.setPositiveButton("저장", (d, which) -> save(member, owned, scale.getProgress() / 10f + 0.5f, offset.getProgress() - 300,
				horizontal.getProgress() - 300, new DisplayRules.Exposure(top.getProgress() - 1000,
					bottom.getProgress() - 1000, left.getProgress() - 1000, right.getProgress() - 1000)))
			.create();
		// The listener is attached after show so that Default resets the sliders without closing
		// the dialog: progress 5 gives 1.0x, 300 gives 0dp and 1000 gives a 0 edge, and each
		// setProgress fires refresh.
		dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ignored -> {
			scale.setProgress(5); offset.setProgress(300); horizontal.setProgress(300);
			for (SeekBar seek : new SeekBar[]{top, bottom, left, right}) seek.setProgress(1000);
		}));
		dialog.show();
	}

	/**
	 * Adds a gap, a label and a 40dp-high SeekBar, linking them through tags for refresh.
	 */
	SeekBar slider(LinearLayout parent, String label, int max, int progress) {
		activity.gap(parent, 10);
		TextView name = activity.text(label, 14, MainActivity.INK);
		name.setTag(label);
		activity.full(parent, name);
		SeekBar seek = new SeekBar(activity);
		seek.setTag(name);
		seek.setMax(max);
		seek.setProgress(progress);
		seek.setContentDescription(label);
		parent.addView(seek, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(40)));
		return seek;
	}

	/**
	 * Values are clamped again through DisplayRules before writing, owned ones under the character
	 * key and peer ones under the shared peer keys.
	 */
	void save(JSONObject member, boolean owned, float scale, int vertical, int horizontal, DisplayRules.Exposure exposure) {
		SharedPreferences.Editor edit = prefs().edit();
		if (owned) {
			edit.putFloat(key(member) + "/scale", DisplayRules.ownScale(scale))
				.putInt(key(member) + "/offset", DisplayRules.offset(vertical))
				.putInt(key(member) + "/offset-x", DisplayRules.offset(horizontal));
		}
		else edit.putFloat("peer-scale", DisplayRules.peerScale(scale)).putInt("peer-offset", DisplayRules.offset(vertical))
			.putInt("peer-offset-x", DisplayRules.offset(horizontal));
		String prefix = owned ? key(member) : "peer";
		edit.putInt(prefix + "/area-top", DisplayRules.edge(exposure.top))
			.putInt(prefix + "/area-bottom", DisplayRules.edge(exposure.bottom))
			.putInt(prefix + "/area-left", DisplayRules.edge(exposure.left))
			.putInt(prefix + "/area-right", DisplayRules.edge(exposure.right));
		edit.apply();
		// An open chat is re-rendered with its imageKey cleared; otherwise home is re-rendered
		// after clearing homeDigest, but only when no room is open.
		if (activity.mobileChat != null) {
			activity.mobileChat.imageKey = "";
			activity.mobileChat.render(true);
		} else if (activity.roomId.isEmpty()) { activity.homeDigest = ""; activity.renderHome(); }
		activity.toast("캐릭터 표시 설정을 저장했습니다.");
	}
}
