/*
 * Shows a GIF decoded by android.graphics.Movie as a Drawable, picking the playback position from
 * the time elapsed since creation so it loops. While visible, each draw schedules run, which
 * invalidates the drawable about every 66 ms.
 */
package kr.brivolor.isekaitalk;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

final class LegacyGif extends Drawable implements Runnable {
	final Movie movie;
	final long start = SystemClock.uptimeMillis();

	/**
	 * Movie.decodeByteArray may return null; the drawable then reports a 1×1 size and draws
	 * nothing.
	 */
	LegacyGif(byte[] bytes) { movie = Movie.decodeByteArray(bytes, 0, bytes.length); }
	@Override public int getIntrinsicWidth() { return movie == null ? 1 : movie.width(); }
	@Override public int getIntrinsicHeight() { return movie == null ? 1 : movie.height(); }
	@Override public void draw(Canvas canvas) {
		if (movie == null) return;
		Rect bounds = getBounds();
		canvas.save();
		canvas.translate(bounds.left, bounds.top);
		// The movie is stretched to the bounds on each axis separately, so the aspect ratio
		// follows the bounds.
		canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
		// A duration of 0 becomes 1, so the modulo is defined and the time stays 0, showing only
		// the first frame.
		int duration = Math.max(1, movie.duration());
		movie.setTime((int) ((SystemClock.uptimeMillis() - start) % duration));
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (isVisible()) scheduleSelf(this, SystemClock.uptimeMillis() + 66);
	}
	@Override public void run() { invalidateSelf(); }
	/**
	 * Alpha and colour filters have no effect on this drawable.
	 */
	@Override public void setAlpha(int alpha) {}
	@Override public void setColorFilter(ColorFilter filter) {}
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
