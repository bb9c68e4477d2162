/*
 * Clamps display settings for character images to fixed ranges and computes the scale and offsets
 * that fit an image into a view. Every method is static and keeps no state, and invalid floats
 * fall back to the lower bound of their range.
 */
package kr.brivolor.isekaitalk;

final class DisplayRules {
	/**
	 * Edge amounts, each clamped to ±1000, that grow or shrink a width or height without letting
	 * it drop below zero.
	 */
	static final class Exposure {
		final int top, bottom, left, right;
		Exposure(int top, int bottom, int left, int right) {
			this.top = edge(top); this.bottom = edge(bottom); this.left = edge(left); this.right = edge(right);
		}
		/**
		 * Example: a width of 100 with left -30 and right 10 gives 80; a result below zero becomes
		 * 0.
		 */
		float width(float value) { return Math.max(0, value + left + right); }
		float height(float value) { return Math.max(0, value + top + bottom); }
		@Override public String toString() { return top + ":" + bottom + ":" + left + ":" + right; }
	}

	static int edge(int value) { return Math.max(-1000, Math.min(1000, value)); }
	static int offset(int value) { return Math.max(-300, Math.min(300, value)); }
	/**
	 * Divides the pixel movement by scale times density, adds it to the start value, then rounds
	 * and clamps to ±300; start 10, movement 60, scale 2 and density 3 give 20.
	 */
	static int dragOffset(float start, float movement, float scale, float density) {
		return offset(Math.round(start + movement / Math.max(0.001f, scale * density)));
	}
	static float ownScale(float value) { return clamp(value, 0.5f, 10f); }
	static float peerScale(float value) { return ownScale(value); }
	static float fraction(float value) { return clamp(value, 0.1f, 1f); }
	static int ownHeight(int value) { return Math.max(150, Math.min(1000, value)); }
	/**
	 * Scale is clamped to 0.5–10 and the fraction to 0.1–1, and the product with 110 is capped at
	 * 220; scale 3 with fraction 0.5 gives 165.
	 */
	static float peerHeight(float rawScale, float rawFraction) {
		float scale = peerScale(rawScale), fraction = fraction(rawFraction);
		return Math.min(220f, 110f * scale * fraction);
	}
	/**
	 * Returns scale, x offset and y offset that fit the rectangle from left/top to right/bottom
	 * into the padded area and centre it; sizes below 1 count as 1.
	 */
	static float[] previewFit(float width, float height, float padding,
			float left, float top, float right, float bottom) {
		float scale = Math.min(Math.max(1, width - padding * 2) / Math.max(1, right - left),
				Math.max(1, height - padding * 2) / Math.max(1, bottom - top));
		return new float[]{scale, (width - (right - left) * scale) / 2f - left * scale,
				(height - (bottom - top) * scale) / 2f - top * scale};
	}
	static float fit(float width, float height, float sourceWidth, float sourceHeight) {
		return Math.min(width / Math.max(1, sourceWidth), height / Math.max(1, sourceHeight));
	}
	static String key(String head, String owner, String subject) {
		return head + "|" + owner + "|" + subject;
	}
	static float clamp(float value, float minimum, float maximum) {
		// NaN and infinite values both return the minimum rather than being clamped.
		if (Float.isNaN(value) || Float.isInfinite(value)) return minimum;
		return Math.max(minimum, Math.min(maximum, value));
	}
}
