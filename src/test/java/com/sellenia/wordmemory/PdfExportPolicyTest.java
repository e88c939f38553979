/*
 * Unit tests for PdfExportPolicy's static validators and its Cache, run without Android.
 * validNonce and validFilename are checked at their length and character limits, and decodePdf
 * against oversize, non-Base64 and incomplete input. The Cache is checked for owner scoping, one
 * entry per name and digest, byte accounting, and the room checks that requireRoom makes before a
 * PDF is stored. Each test builds its own cache, so no state passes between tests.
 */
package com.sellenia.wordmemory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PdfExportPolicyTest {
    /**
     * Sixty-four lowercase hex characters, the length of a hex SHA-256 digest.
     */
    private static final String DIGEST = "a".repeat(64);
    /**
     * 2^40 bytes, far above every limit, so these calls exercise only the cache's own size and
     * count rules.
     */
    private static final long PLENTY_OF_SPACE = 1L << 40;

    private static String base64(String text) {
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the test strings survive
        // the round trip byte for byte.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String decodeError(String encoded) {
        // Returns the exception's message, and fails the test if decodePdf returns normally
        // instead of throwing.
        return assertThrows(IllegalArgumentException.class, () -> PdfExportPolicy.decodePdf(encoded)).getMessage();
    }

    private static PdfExportPolicy.Cache cacheOf(String owner) {
        PdfExportPolicy.Cache cache = new PdfExportPolicy.Cache();
        // The owner must be set first: remember refuses a cache whose owner was never set, as the
        // last check in the owner test shows.
        cache.setOwner(owner);
        return cache;
    }

    @Test
    public void requestIdsAndOwnersAreShortLettersDigitsAndDashes() {
        // Ids of letters, digits and dashes up to 128 characters pass, while the second argument
        // only decides whether the empty string is accepted.
        assertTrue(PdfExportPolicy.validNonce("Req-42", false));
        assertTrue(PdfExportPolicy.validNonce("a".repeat(128), false));
        assertFalse(PdfExportPolicy.validNonce("a".repeat(129), false));
        assertFalse(PdfExportPolicy.validNonce("req_42", false));
        assertFalse(PdfExportPolicy.validNonce(null, true));
        // An empty owner means logged out; an empty request id is refused.
        assertTrue(PdfExportPolicy.validNonce("", true));
        assertFalse(PdfExportPolicy.validNonce("", false));
    }

    @Test
    public void filenamesArePlainPdfNames() {
        // The extension check ignores case, and spaces inside the name and non-ASCII letters are
        // allowed.
        assertTrue(PdfExportPolicy.validFilename("单词表 Unit 1.PDF"));
        // An ASCII name of 180 characters, which is 180 UTF-8 bytes, passes; one of 181 fails.
        assertTrue(PdfExportPolicy.validFilename("a".repeat(176) + ".pdf"));
        assertFalse(PdfExportPolicy.validFilename("a".repeat(177) + ".pdf"));
        // 80 CJK characters are 240 UTF-8 bytes, and the extension goes over.
        assertFalse(PdfExportPolicy.validFilename("词".repeat(80) + ".pdf"));
        assertFalse(PdfExportPolicy.validFilename("words.txt"));
        // A bare extension, a leading space, a path separator, a right-to-left override character
        // and the empty string are each refused.
        assertFalse(PdfExportPolicy.validFilename(".pdf"));
        assertFalse(PdfExportPolicy.validFilename(" words.pdf"));
        assertFalse(PdfExportPolicy.validFilename("unit/words.pdf"));
        assertFalse(PdfExportPolicy.validFilename("fdp.\u202Eevil.pdf"));
        assertFalse(PdfExportPolicy.validFilename(""));
    }

    @Test
    public void decodePdfTakesOnlyWholePdfs() {
        // The end marker falls within the last 1024 bytes, after 2000 bytes of filler.
        String pdf = "%PDF-1.7\n" + "x".repeat(2000) + "\n%%EOF\n";
        assertArrayEquals(pdf.getBytes(StandardCharsets.ISO_8859_1), PdfExportPolicy.decodePdf(base64(pdf)));

        // 16,777,228 Base64 characters would decode to 16,777,228 / 4 × 3 = 12,582,921 bytes, nine
        // over 12 × 1024 × 1024, so the input is refused for its size.
        assertEquals("PDF 为空或超过 12MB，请重新下载", decodeError("A".repeat(16777228)));
        // The percent sign and the dash are outside the Base64 alphabet.
        assertEquals("PDF 内容编码无效", decodeError("%PDF-not-base64"));
        // A header immediately followed by the end marker is still refused as incomplete, and so
        // is an end marker without the header.
        assertEquals("PDF 内容不完整，请重新下载", decodeError(base64("%PDF-%%EOF")));
        assertEquals("PDF 内容不完整，请重新下载", decodeError(base64("<html>\n%%EOF\n</html>")));
        // The end marker must stand in the last 1024 bytes.
        assertEquals("PDF 内容不完整，请重新下载", decodeError(base64("%PDF-1.7\n%%EOF\n" + "x".repeat(1024))));
    }

    @Test
    public void theCacheServesOnlyItsCurrentOwner() {
        PdfExportPolicy.Cache cache = cacheOf("alice");
        // remember returns the key, and find returns that same key for the same owner, name and
        // digest.
        String key = cache.remember("alice", "words.pdf", DIGEST, 100, PLENTY_OF_SPACE);
        assertEquals(key, cache.find("alice", "words.pdf", DIGEST));
        // Another owner can neither find the entry nor store one.
        assertNull(cache.find("bob", "words.pdf", DIGEST));
        assertThrows(PdfExportPolicy.CacheException.class,
            () -> cache.remember("bob", "words.pdf", DIGEST, 100, PLENTY_OF_SPACE));
        assertThrows(IllegalArgumentException.class, () -> cache.setOwner("alice smith"));

        // Setting the same owner again keeps the entry; switching to another owner empties both
        // the count and the byte total.
        cache.setOwner("alice");
        assertEquals(1, cache.size());
        cache.setOwner("bob");
        assertEquals(0, cache.size());
        assertEquals(0, cache.bytes());
        // A cache whose owner was never set refuses even the empty, logged-out owner.
        assertThrows(PdfExportPolicy.CacheException.class,
            () -> new PdfExportPolicy.Cache().remember("", "words.pdf", DIGEST, 100, PLENTY_OF_SPACE));
    }

    @Test
    public void theCacheKnowsEachPdfOnceByNameAndDigest() {
        PdfExportPolicy.Cache cache = cacheOf("alice");
        String key = cache.remember("alice", "words.pdf", DIGEST, 100, PLENTY_OF_SPACE);
        // The same name and digest give back the same key and are counted once, so the total stays
        // at 100 bytes, not 200.
        assertEquals(key, cache.remember("alice", "words.pdf", DIGEST, 100, PLENTY_OF_SPACE));
        assertEquals(100, cache.bytes());
        // A different size for the same name and digest, a different digest under the same name,
        // or a non-PDF name is refused with IllegalArgumentException rather than CacheException.
        assertThrows(IllegalArgumentException.class,
            () -> cache.remember("alice", "words.pdf", DIGEST, 101, PLENTY_OF_SPACE));
        assertThrows(IllegalArgumentException.class,
            () -> cache.remember("alice", "words.pdf", "A".repeat(64), 100, PLENTY_OF_SPACE));
        assertThrows(IllegalArgumentException.class,
            () -> cache.remember("alice", "words.txt", DIGEST, 100, PLENTY_OF_SPACE));

        // Removing by key drops the entry from lookup and subtracts its bytes from the total.
        cache.remove(key);
        assertNull(cache.find("alice", "words.pdf", DIGEST));
        assertEquals(0, cache.bytes());
    }

    @Test
    public void theCacheLimitsSizeCountAndFreeSpace() {
        PdfExportPolicy.Cache cache = cacheOf("alice");
        // Sizes from 1 to MAX_BYTES are allowed; anything outside that range is an argument error,
        // unlike the CacheException raised for a full cache or a full disk.
        assertThrows(IllegalArgumentException.class, () -> cache.requireRoom(0, PLENTY_OF_SPACE));
        assertThrows(IllegalArgumentException.class,
            () -> cache.requireRoom(PdfExportPolicy.MAX_BYTES + 1, PLENTY_OF_SPACE));
        cache.requireRoom(PdfExportPolicy.MAX_BYTES, PLENTY_OF_SPACE);

        // With MIN_FREE_BYTES + 100 free, a 100-byte PDF leaves exactly the reserve and passes,
        // while 101 bytes would dip below it.
        long free = PdfExportPolicy.Cache.MIN_FREE_BYTES + 100;
        cache.requireRoom(100, free);
        assertEquals("设备剩余空间不足，请清理一些空间后重试",
            assertThrows(PdfExportPolicy.CacheException.class, () -> cache.requireRoom(101, free)).getMessage());

        // Ten full-size PDFs fill 120 MB of the 128 MB allowed.
        for (int index = 0; index < 10; index++) {
            cache.remember("alice", index + ".pdf", DIGEST, PdfExportPolicy.MAX_BYTES, PLENTY_OF_SPACE);
        }
        // 8 MiB on top of the 120 MiB already held reaches exactly the 128 MiB total and passes;
        // one byte more fails.
        cache.requireRoom(8L * 1024 * 1024, PLENTY_OF_SPACE);
        assertThrows(PdfExportPolicy.CacheException.class,
            () -> cache.requireRoom(8L * 1024 * 1024 + 1, PLENTY_OF_SPACE));

        // Clearing first tests the count limit on its own: MAX_FILES one-byte entries leave no
        // room for another entry, even a one-byte one.
        cache.clear();
        for (int index = 0; index < PdfExportPolicy.Cache.MAX_FILES; index++) {
            cache.remember("alice", index + ".pdf", DIGEST, 1, PLENTY_OF_SPACE);
        }
        assertEquals("临时资料较多，请先保存需要的文件，稍后再打开新资料",
            assertThrows(PdfExportPolicy.CacheException.class, () -> cache.requireRoom(1, PLENTY_OF_SPACE)).getMessage());
    }
}
