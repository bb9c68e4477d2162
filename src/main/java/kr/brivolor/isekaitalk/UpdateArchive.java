/*
 * Checks a downloaded update zip against an expected size and a SHA-256 hex digest. It then copies
 * one named APK entry to a destination file and checks the written bytes against a second digest.
 * Every mismatch ends in an IOException with a short reason.
 */
package kr.brivolor.isekaitalk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class UpdateArchive {
    /**
     * A 120 MiB cap, applied both to the archive and to the APK entry's declared size.
     */
    public static final long LIMIT = 120L * 1024 * 1024;

    /** Streams the file and returns its lowercase hex SHA-256. */
    public static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int size; (size = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, size);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Verifies the downloaded archive, extracts the named APK entry, and
     * verifies the extracted file.
     */
    public static void extract(
            File archive,
            long archiveSize,
            String archiveHash,
            String apk,
            String apkHash,
            File destination) throws Exception {
        // The cheap size and format checks run before the whole archive is hashed. Both digests
        // must be 64 lowercase hex characters, the same form that hash() returns.
        if (archiveSize <= 0 || archiveSize > LIMIT || archive.length() != archiveSize
                || !archiveHash.matches("[a-f0-9]{64}") || !apkHash.matches("[a-f0-9]{64}")
                || !hash(archive).equals(archiveHash)) {
            throw new IOException("Update digest/size differs");
        }
        // The name must be a bare file name ending in .apk, with no path separator of either kind.
        if (!apk.endsWith(".apk") || apk.contains("/") || apk.contains("\\")) {
            throw new IOException("Unexpected APK name");
        }
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = zip.getEntry(apk);
            // getSize() returns -1 when the size is unknown, which the <= 0 test rejects.
            if (entry == null || entry.getSize() <= 0 || entry.getSize() > LIMIT) {
                throw new IOException("APK missing/size invalid");
            }
            long copied = 0;
            try (InputStream input = zip.getInputStream(entry);
                 OutputStream output = new FileOutputStream(destination)) {
                for (byte[] buffer = new byte[64 * 1024]; ; ) {
                    int size = input.read(buffer);
                    if (size == -1) break;
                    copied += size;
                    // Copying stops as soon as more bytes arrive than the entry declared, so the
                    // output never exceeds that size.
                    if (copied > entry.getSize()) throw new IOException("APK exceeds expected size");
                    output.write(buffer, 0, size);
                }
            }
            // A stream that ends short of the declared size is rejected as well.
            if (copied != entry.getSize()) throw new IOException("Incomplete APK");
        }
        if (!hash(destination).equals(apkHash)) {
            throw new IOException("APK digest differs");
        }
    }
}
