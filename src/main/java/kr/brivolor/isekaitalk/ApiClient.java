/*
 * Sends one JSON HTTP request per call to a fixed origin and returns the raw response body,
 * reading at most 32 MiB of it. Any status outside 200–299 becomes a Failure that carries the
 * status and the body decoded as UTF-8. The static read helper copies and closes a stream under a
 * size cap, and request uses it for both normal and error responses.
 */
package kr.brivolor.isekaitalk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ApiClient {
	private final String origin;

	public ApiClient(String baseUrl) {
		origin = baseUrl.replaceAll("/+$", "");
	}

	public byte[] request(String method, String path, String body, String token) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
		connection.setConnectTimeout(12000);
		connection.setReadTimeout(20000);
		// Redirects are not followed, so a 3xx status falls through to the non-2xx check below and
		// throws Failure.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		// A null or empty token sends no Authorization header.
		if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
		try {
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// A fixed length sends an exact Content-Length for the UTF-8 bytes; with a null
				// body nothing is written.
				connection.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream output = connection.getOutputStream()) {
					output.write(bytes);
				}
			}
			int status = connection.getResponseCode();
			// getErrorStream can return null, and read turns that into an empty body.
			InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] response = read(input, 32 * 1024 * 1024);
			if (status < 200 || status >= 300) {
				throw new Failure(status, new String(response, StandardCharsets.UTF_8));
			}
			return response;
		} finally {
			// This runs after a successful return and after a thrown Failure.
			connection.disconnect();
		}
	}

	/**
	 * Copies in 8 KiB chunks and closes the input; it throws as soon as the total would pass max,
	 * e.g. max 10 with chunks of 8 and 4 fails at 12.
	 */
	public static byte[] read(InputStream input, int max) throws IOException {
		if (input == null) return new byte[0];
		try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = source.read(buffer)) != -1) {
				if (output.size() + read > max) throw new IOException("파일 또는 응답이 너무 큽니다.");
				output.write(buffer, 0, read);
			}
			return output.toByteArray();
		}
	}

	/**
	 * Because it extends IOException, callers that catch IOException also receive HTTP errors,
	 * with the status and body available for branching.
	 */
	public static final class Failure extends IOException {
		public final int status;
		public final String body;
		Failure(int status, String body) {
			super("HTTP " + status);
			this.status = status;
			this.body = body;
		}
	}
}
