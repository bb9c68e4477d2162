/*
 * Chooses an emotion slot name for the user's own character, either from a spinner choice or by
 * matching keywords in the chat text.
 */
package kr.brivolor.isekaitalk;

final class EmotionRules {
	/**
	 * Indices 1 to 5 pick a fixed slot; index 0 or an out-of-range index falls through to
	 * detection, or to the fallback when detection is off.
	 */
	static String ownSlot(int spinnerIndex, boolean autoDetect, String text, String fallback) {
		if (spinnerIndex > 0 && spinnerIndex < 6)
			return new String[]{"auto", "base", "happy", "sad", "angry", "surprised"}[spinnerIndex];
		if (!autoDetect) return fallback;
		String detected = infer(text);
		// Text with no match maps to "typing" rather than "neutral".
		return detected.equals("neutral") ? "typing" : detected;
	}

	static String infer(String text) {
		// Negated emotion words such as “안 슬퍼” stay neutral instead of matching their stem.
		if (text.contains("안 슬퍼") || text.contains("안 화나")) return "neutral";
		// The checks run in this order and the first match wins, so text holding both ㅠ and ㅋㅋ
		// comes out as sad.
		if (has(text, "ㅠ", "슬퍼", "속상")) return "sad";
		if (has(text, "화나", "짜증")) return "angry";
		if (has(text, "헉", "?!")) return "surprised";
		if (has(text, "ㅋㅋ", "ㅎㅎ", "기뻐", "고마")) return "happy";
		return "neutral";
	}

	static boolean has(String text, String... needles) {
		for (String needle : needles) if (text.contains(needle)) return true;
		return false;
	}
}
