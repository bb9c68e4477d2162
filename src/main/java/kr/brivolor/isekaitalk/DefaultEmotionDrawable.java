/*
 * Plays a looping frame animation stored in assets, where timing.json gives each frame's duration
 * and the frames are numbered PNG files in the same folder. Only one decoded bitmap is held at a
 * time. draw picks the frame for the elapsed time, loads it if it changed, and schedules run for
 * that frame's end so the drawable redraws itself while visible.
 */
package kr.brivolor.isekaitalk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

final class DefaultEmotionDrawable extends Drawable implements Runnable {
	final AssetManager assets;
	final String directory;
	/**
	 * Running end times of the frames in milliseconds, so ends[i] is the time at which frame i
	 * stops showing.
	 */
	final int[] ends;
	final int total;
	final long started = SystemClock.uptimeMillis();
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	Bitmap frame;
	int index = -1;

	DefaultEmotionDrawable(AssetManager assets, String emotion) throws Exception {
		this.assets = assets;
		directory = "default-frames/" + emotion + "/";
		JSONArray timing = new JSONArray(new String(ApiClient.read(assets.open(directory + "timing.json"), 4096), "UTF-8"));
		ends = new int[timing.length()];
		int elapsed = 0;
		// Each duration counts as at least 20 ms; timings [10, 100, 50] give ends [20, 120, 170]
		// and a total of 170.
		for (int item = 0; item < ends.length; item++) { elapsed += Math.max(20, timing.getInt(item)); ends[item] = elapsed; }
		total = elapsed;
		// The first frame is loaded at once, so a missing or undecodable frame 0 makes the
		// constructor throw.
		load(0);
	}

	/**
	 * frame and index change only after a successful decode, so a failed load keeps showing the
	 * previous frame.
	 */
	void load(int selected) throws Exception {
		try (InputStream input = assets.open(directory + selected + ".png")) {
			Bitmap next = BitmapFactory.decodeStream(input);
			if (next == null) throw new IOException("Default animation frame unavailable");
			frame = next;
			index = selected;
		}
	}

	@Override public int getIntrinsicWidth() { return 320; }
	@Override public int getIntrinsicHeight() { return 640; }
	@Override public void draw(Canvas canvas) {
		// The time since creation wraps around the total length to loop; Math.max avoids a modulo
		// by zero.
		int time = (int) ((SystemClock.uptimeMillis() - started) % Math.max(1, total));
		// Picks the first frame whose end lies after the time; with ends [20, 120, 170], time 130
		// selects frame 2, and the last frame is chosen for any later time.
		int selected = 0;
		while (selected < ends.length - 1 && time >= ends[selected]) selected++;
		try { if (selected != index) load(selected); } catch (Exception error) {
			Log.w("IsekaiTalk", "Default animation frame failed", error);
		}
		if (frame != null) canvas.drawBitmap(frame, null, getBounds(), paint);
		// The next redraw is due at the current frame's end but at least 16 ms away; at time 130
		// in a frame ending at 170 it comes 40 ms later.
		if (isVisible())
			scheduleSelf(this, SystemClock.uptimeMillis() + Math.max(16, ends[selected] - time));
	}
	@Override public void run() { invalidateSelf(); }
	@Override public void setAlpha(int value) { paint.setAlpha(value); }
	@Override public void setColorFilter(ColorFilter value) { paint.setColorFilter(value); }
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
