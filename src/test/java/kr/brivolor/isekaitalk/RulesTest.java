/*
 * Tests the app's rule classes directly, without a screen: ChatRules for speaking, latest and
 * active messages and the peers to show, AvatarRules, EmotionRules, DisplayRules clamps and
 * geometry, GifInfo's structure checks, UpdateArchive's checks and ApiClient's error and size
 * handling. Time cases are pinned to the fixed NOW so each window edge can be tested to the
 * millisecond. gif builds test images field by field, expectRefusal asserts an exact IOException
 * message, and the ApiClient test runs a throwaway local HTTP server.
 */
package kr.brivolor.isekaitalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The rules the jobs rest on, through the app's own classes. */
public class RulesTest {
    /**
     * Fixed clock in ms, large enough that NOW - 300_000 stays positive.
     */
    static final long NOW = 10_000_000L;

    static ChatRules.Message message(String id, String user, String character, long millis) {
        return new ChatRules.Message(id, user, character, id, "", millis, "happy");
    }

    @Test public void speakingLatestAndActiveFollowTheRepresentativeAndTheWindow() {
        assertFalse(ChatRules.speaking(null, NOW));
        // Speaking holds under 6000 ms: 5999 ms old is speaking, 6000 is not, and a time ahead of
        // NOW still is.
        assertTrue(ChatRules.speaking(message("a", "u", "", NOW - 5_999), NOW));
        assertFalse(ChatRules.speaking(message("a", "u", "", NOW - 6_000), NOW));
        assertTrue(ChatRules.speaking(message("a", "u", "", NOW + 50_000), NOW));

        Map<String, String> representatives = Map.of("u", "c1", "v", "c2");
        List<ChatRules.Message> log = Arrays.asList(message("1", "v", "c2", NOW - 1000), message("2", "u", "c1", NOW - 50_000),
                message("3", "u", "other", NOW - 500), message("4", "stranger", "", NOW), message("5", "u", "", NOW - 100));
        Map<String, ChatRules.Message> latest = ChatRules.latest(log, representatives);
        // Only users in the representatives map are kept, so stranger drops out; keys come out v
        // then u.
        assertEquals(List.of("v", "u"), List.copyOf(latest.keySet()));
        // u's latest is 5, not 3: a message under another character is skipped, an empty character
        // still counts, and 5 is newer than 2.
        assertEquals("5", latest.get("u").id);

        // Active means under 40,000 ms old: 39,999 stays, 40,000 goes.
        assertEquals(Set.of("v"), ChatRules.active(Arrays.asList(message("1", "v", "c2", NOW - 39_999),
                message("2", "u", "c1", NOW - 40_000)), representatives, NOW).keySet());
        assertTrue(ChatRules.active(List.of(message("1", "v", "c2", 0)), representatives, NOW).isEmpty());
        // Times ahead are allowed up to 60,000 ms; 60,001 is dropped.
        assertTrue(ChatRules.active(List.of(message("1", "v", "c2", NOW + 60_001)), representatives, NOW).isEmpty());
        assertEquals(1, ChatRules.active(List.of(message("1", "v", "c2", NOW + 60_000)), representatives, NOW).size());
    }

    @Test public void peersKeepTypingOrRecentOnesNewestFiveOldestFirstWithoutMe() {
        List<ChatRules.Peer> input = Arrays.asList(
                new ChatRules.Peer("me", true, NOW),
                new ChatRules.Peer("typing", true, 0),
                new ChatRules.Peer("gone", false, NOW - 60_000),
                new ChatRules.Peer("spoke", false, 0),
                new ChatRules.Peer("a", false, NOW - 10), new ChatRules.Peer("b", false, NOW - 10),
                new ChatRules.Peer("c", false, NOW - 5), new ChatRules.Peer("d", false, NOW - 1));
        Map<String, ChatRules.Message> latest = Map.of("spoke", message("m", "spoke", "", NOW - 299_999),
                "gone", message("old", "gone", "", NOW - 300_000));
        List<ChatRules.Peer> peers = ChatRules.peers(input, latest, "me", NOW);
        // me is removed; gone falls out with activity 60 s old and a message 300,000 ms old, while
        // spoke stays thanks to its message 299,999 ms old. Of the six left, typing has activity
        // 0, the oldest, so the newest five remain oldest first, with tied a and b kept in input
        // order.
        assertEquals("spoke a b c d", peers.stream().map(peer -> peer.id).collect(Collectors.joining(" ")));
        // A kept peer's activity is lifted to its latest message time.
        assertEquals(NOW - 299_999, peers.get(0).activity);
        // With no other peers, the typing one stays despite activity 0.
        assertEquals("typing", ChatRules.peers(input.subList(0, 2), latest, "me", NOW).get(0).id);
    }

    @Test public void avatarResolveOrderAndAnimation() {
        // With no user images the pack is used, falling back to base for an unknown emotion.
        assertEquals("pack:base", AvatarRules.resolve(Set.of(), "unknown"));
        assertEquals("pack:sad", AvatarRules.resolve(Set.of(), "sad"));
        assertEquals("user:sad", AvatarRules.resolve(Set.of("sad", "base"), "sad"));
        // A missing angry falls to the user's happy when present, else to the user's typing.
        assertEquals("user:happy", AvatarRules.resolve(Set.of("surprised", "typing", "happy"), "angry"));
        assertEquals("user:typing", AvatarRules.resolve(Set.of("typing"), "angry"));

        assertTrue(AvatarRules.animate("user:sad", "typing"));
        assertTrue(AvatarRules.animate("user:base", "base"));
        assertTrue(AvatarRules.animate("user:happy", "happy"));
        assertFalse(AvatarRules.animate("user:typing", "happy"));
        assertFalse(AvatarRules.animate("user:happy", "base"));
    }

    @Test public void emotionSlotsNegationsAndFirstMatch() {
        // An explicit slot wins over the text: slot 2 gives happy though ㅠㅠ alone gives sad.
        assertEquals("happy", EmotionRules.ownSlot(2, true, "ㅠㅠ", "base"));
        assertEquals("angry", EmotionRules.ownSlot(6, false, "", "angry"));
        // Slot 0 follows the text, and in ㅠㅠ ㅋㅋ the first match, sad, wins.
        assertEquals("sad", EmotionRules.ownSlot(0, true, "ㅠㅠ ㅋㅋ", "base"));
        // The negated 안 슬퍼 is not read as sad, leaving typing.
        assertEquals("typing", EmotionRules.ownSlot(-1, true, "안 슬퍼", "base"));
        assertEquals("angry", EmotionRules.infer("짜증 ㅋㅋ"));
        assertEquals("surprised", EmotionRules.infer("진짜?!"));
        assertEquals("happy", EmotionRules.infer("고마워"));
        assertEquals("neutral", EmotionRules.infer("안녕"));
    }

    @Test public void displayClampsFloorsDragAndFit() {
        // Non-finite own scales fall to the 0.5 minimum; peer scale is capped at 10.
        assertEquals(0.5f, DisplayRules.ownScale(Float.NaN), 0);
        assertEquals(0.5f, DisplayRules.ownScale(Float.POSITIVE_INFINITY), 0);
        assertEquals(10f, DisplayRules.peerScale(11f), 0);
        assertEquals(0.1f, DisplayRules.fraction(0), 0);
        // Own height has a floor of 150 and a cap of 1000.
        assertEquals(150, DisplayRules.ownHeight(10));
        assertEquals(1000, DisplayRules.ownHeight(5000));
        assertEquals(110f, DisplayRules.peerHeight(2, 0.5f), 0);
        assertEquals(220f, DisplayRules.peerHeight(10, 1), 0);

        DisplayRules.Exposure exposure = new DisplayRules.Exposure(-2000, 5, -60, -50);
        // The constructor clamps: -2000 is stored as -1000, as toString shows.
        assertEquals("-1000:5:-60:-50", exposure.toString());
        // Both sizes come out 0 rather than negative.
        assertEquals(0f, exposure.width(100), 0);
        assertEquals(0f, exposure.height(900), 0);
        assertEquals(15f, new DisplayRules.Exposure(0, 0, 5, 10).width(0), 0);

        assertEquals(30, DisplayRules.dragOffset(10, 90, 1.5f, 3));
        assertEquals(300, DisplayRules.dragOffset(0, 1, 0, 0));
        // These drags land on 300 and -300.
        assertEquals(-300, DisplayRules.dragOffset(0, -900, 1, 1));

        assertArrayEquals(new float[] {2, 30, 50}, DisplayRules.previewFit(220, 220, 10, -10, -20, 90, 80), 0.001f);
        assertEquals(0.5f, DisplayRules.fit(100, 300, 200, 0), 0);
    }

    static byte[] gif(int version, int width, int frames, int frameLeft, boolean trailer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The version byte sits at index 4, the width little-endian at 6–7, and the height is
        // fixed at 10.
        bytes.writeBytes(new byte[] {'G', 'I', 'F', '8', (byte) version, 'a', (byte) width, (byte) (width >> 8), 10, 0,
                (byte) 0x80, 0, 0, 0, 0, 0, 1, 1, 1});
        // A graphic control extension, then one 10×10 image per frame placed at x = frameLeft.
        bytes.writeBytes(new byte[] {0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0});
        for (int i = 0; i < frames; i++)
            bytes.writeBytes(new byte[] {0x2c, (byte) frameLeft, 0, 0, 0, 10, 0, 10, 0, 0, 2, 2, 0x4c, 1, 0});
        if (trailer) bytes.write(0x3b);
        return bytes.toByteArray();
    }

    @Test public void gifChecksItsStructureAndLimits() {
        // GIF87a at 2048 wide with 200 frames is accepted; version 88, one more pixel, a frame
        // shifted out of the 10-wide screen, one more frame, a missing trailer or no frames are
        // each refused.
        assertTrue(GifInfo.safe(gif('7', 2048, 200, 0, true)));
        assertFalse(GifInfo.safe(gif('8', 10, 1, 0, true)));
        assertFalse(GifInfo.safe(gif('9', 2049, 1, 0, true)));
        assertFalse(GifInfo.safe(gif('9', 10, 1, 1, true)));
        assertFalse(GifInfo.safe(gif('9', 10, 201, 0, true)));
        assertFalse(GifInfo.safe(gif('9', 10, 1, 0, false)));
        assertFalse(GifInfo.safe(gif('9', 10, 0, 0, true)));
        // The bare signature is too short to count as a GIF.
        assertFalse(GifInfo.isGif("GIF89a".getBytes(StandardCharsets.US_ASCII)));
    }

    static void expectRefusal(String reason, File zip, long size, String digest, String name, String apkDigest) throws Exception {
        try {
            // fail sits inside try but throws AssertionError, which the IOException catch lets
            // through.
            UpdateArchive.extract(zip, size, digest, name, apkDigest, File.createTempFile("out", ".apk"));
            fail(reason);
        } catch (IOException expected) {
            assertEquals(reason, expected.getMessage());
        }
    }

    @Test public void updateArchiveChecksSizeDigestsNameAndEntry() throws Exception {
        File apk = File.createTempFile("app", ".apk"), zip = File.createTempFile("update", ".zip");
        Files.write(apk.toPath(), "apk content".getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            output.putNextEntry(new ZipEntry("app.apk"));
            output.write(Files.readAllBytes(apk.toPath()));
            // A second entry whose name ends in app.apk but sits in a directory.
            output.putNextEntry(new ZipEntry("dir/app.apk"));
            output.write(1);
        }
        String digest = UpdateArchive.hash(zip), apkDigest = UpdateArchive.hash(apk);
        File out = File.createTempFile("out", ".apk");
        UpdateArchive.extract(zip, zip.length(), digest, "app.apk", apkDigest, out);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(out.toPath()));

        // Size and digest must match exactly: one extra byte, the APK's digest, or the digest in
        // upper case each fail the same check.
        expectRefusal("Update digest/size differs", zip, zip.length() + 1, digest, "app.apk", apkDigest);
        expectRefusal("Update digest/size differs", zip, zip.length(), apkDigest, "app.apk", apkDigest);
        expectRefusal("Update digest/size differs", zip, zip.length(), digest.toUpperCase(), "app.apk", apkDigest);
        // A name with a directory part is refused even though that entry exists.
        expectRefusal("Unexpected APK name", zip, zip.length(), digest, "dir/app.apk", apkDigest);
        expectRefusal("APK missing/size invalid", zip, zip.length(), digest, "other.apk", apkDigest);
        expectRefusal("APK digest differs", zip, zip.length(), digest, "app.apk", digest);
    }

    @Test public void apiFailuresCarryStatusAndBodyRedirectsStayAndReadIsCapped() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean moved = exchange.getRequestURI().getPath().equals("/moved");
            byte[] body = (moved ? "moved" : "{\"error\":\"서버 오류\"}").getBytes(StandardCharsets.UTF_8);
            if (moved) exchange.getResponseHeaders().set("Location", "/elsewhere");
            exchange.sendResponseHeaders(moved ? 302 : 503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 lets the system pick a free port; the base URL ends in // and still reaches the /
        // context.
        ApiClient api = new ApiClient("http://127.0.0.1:" + server.getAddress().getPort() + "//");
        try {
            api.request("GET", "/broken", null, "token");
            fail();
        } catch (ApiClient.Failure failure) {
            assertEquals(503, failure.status);
            assertEquals("{\"error\":\"서버 오류\"}", failure.body);
        }
        try {
            api.request("GET", "/moved", null, null);
            fail();
        } catch (ApiClient.Failure failure) {
            assertEquals(302, failure.status);
            assertEquals("moved", failure.body);
        } finally {
            server.stop(0);
        }
        // read allows exactly the limit: 9 bytes under a limit of 9 pass, a null stream gives an
        // empty array, and 10 bytes fail with the too-large message.
        assertArrayEquals(new byte[9], ApiClient.read(new ByteArrayInputStream(new byte[9]), 9));
        assertEquals(0, ApiClient.read(null, 1).length);
        try {
            ApiClient.read(new ByteArrayInputStream(new byte[10]), 9);
            fail();
        } catch (IOException expected) {
            assertEquals("파일 또는 응답이 너무 큽니다.", expected.getMessage());
        }
    }
}
