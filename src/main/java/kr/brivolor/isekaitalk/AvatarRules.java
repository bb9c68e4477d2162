/*
 * Chooses an avatar source, "user:" for an uploaded image or "pack:" otherwise, treating unknown
 * emotions as neutral; animate decides motion from that choice.
 */
package kr.brivolor.isekaitalk;

import java.util.Arrays;
import java.util.Set;

public final class AvatarRules {
	private static final String[] ORDER = {"base", "happy", "neutral", "typing", "sad", "angry", "surprised"};

	public static String resolve(Set<String> uploaded, String requested) {
		String emotion = Arrays.asList(ORDER).contains(requested) ? requested : "neutral";
		if (uploaded.contains(emotion)) return "user:" + emotion;
		// Other uploads are tried in ORDER and typing is skipped, so uploads {sad, typing} with
		// happy requested give user:sad.
		for (String candidate : ORDER) if (!candidate.equals("typing") && uploaded.contains(candidate)) return "user:" + candidate;
		if (uploaded.contains("typing")) return "user:typing";
		return "pack:" + (emotion.equals("neutral") ? "base" : emotion);
	}

	public static boolean animate(String effective, String requested) {
		return requested.equals("typing") || effective.equals("user:base") || (!requested.equals("base") && !effective.equals("user:typing"));
	}
}
