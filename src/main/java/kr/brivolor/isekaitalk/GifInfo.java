/*
 * Recognises GIF and PNG signatures, and walks a GIF's block structure to accept it only when it
 * is well formed and within size and frame limits. safe reads the header, skips colour tables and
 * extension blocks, and counts frames and their pixel areas, returning true only when the trailer
 * byte is reached after at least one frame.
 */
package kr.brivolor.isekaitalk;

public final class GifInfo {
	public static boolean isGif(byte[] bytes) {
		// 13 bytes covers the header and logical screen descriptor, so safe can read up to
		// bytes[12] without further checks.
		return bytes.length >= 13 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
	}
	public static boolean isPng(byte[] bytes) {
		return bytes.length >= 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
				&& bytes[4] == '\r' && bytes[5] == '\n' && bytes[6] == 0x1a && bytes[7] == '\n';
	}
	/**
	 * Reads a 16-bit little-endian value, as GIF stores sizes.
	 */
	static int shortAt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
	}
	public static boolean safe(byte[] bytes) {
		if (!isGif(bytes)) return false;
		if (bytes[3] != '8' || (bytes[4] != '7' && bytes[4] != '9') || bytes[5] != 'a') return false;
		int width = shortAt(bytes, 6), height = shortAt(bytes, 8);
		if (width < 1 || height < 1 || width > 2048 || height > 2048) return false;
		int offset = 13;
		// A global colour table holds 2^(n+1) RGB entries; low bits of 7 mean 256 entries, or 768
		// bytes.
		if ((bytes[10] & 0x80) != 0) offset += (1 << ((bytes[10] & 7) + 1)) * 3;
		int frames = 0;
		long pixels = 0;
		try {
			while (offset < bytes.length) {
				int separator = bytes[offset++] & 0xff;
				if (separator == 0x3b) return frames > 0;
				// An extension skips its label byte, then its sub-blocks are skipped by the loop
				// below.
				if (separator == 0x21) {
					if (offset >= bytes.length) return false;
					offset++;
				} else if (separator == 0x2c) {
					if (offset + 9 > bytes.length) return false;
					int left = shortAt(bytes, offset), top = shortAt(bytes, offset + 2);
					int frameWidth = shortAt(bytes, offset + 4), frameHeight = shortAt(bytes, offset + 6);
					int packed = bytes[offset + 8] & 0xff;
					// Each frame must be non-empty and lie inside the canvas declared in the
					// header.
					if (frameWidth < 1 || frameHeight < 1
							|| left + frameWidth > width || top + frameHeight > height) return false;
					pixels += (long) frameWidth * frameHeight;
					// At most 200 frames and 30 million pixels summed over all frames are
					// accepted.
					if (++frames > 200 || pixels > 30_000_000L) return false;
					offset += 9;
					if ((packed & 0x80) != 0) offset += (1 << ((packed & 7) + 1)) * 3;
					if (offset >= bytes.length) return false;
					// Skips the LZW minimum code size byte that comes before the image data
					// sub-blocks.
					offset++;
				} else {
					return false;
				}
				// Sub-blocks are length-prefixed and the chain ends at a zero length byte; a
				// length that runs past the end rejects the file.
				for (;;) {
					if (offset >= bytes.length) return false;
					int block = bytes[offset++] & 0xff;
					if (block == 0) break;
					offset += block;
					if (offset > bytes.length) return false;
				}
			}
		} catch (IndexOutOfBoundsException ignore) { return false; }
		// Data that ends before a trailer byte is rejected.
		return false;
	}
}
