package com.sellenia.wordmemory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Pure validation and cache-accounting rules for native PDF exchange. */
final class PdfExportPolicy {
    static final int MAX_BYTES = 12 * 1024 * 1024;

    static final class CacheException extends IllegalStateException {
        CacheException(String message) { super(message); }
    }

    private PdfExportPolicy() {}

    static boolean validNonce(String value, boolean allowEmpty) {
        return value != null && value.length() <= 128
            && value.matches(allowEmpty ? "[a-zA-Z0-9-]*" : "[a-zA-Z0-9-]+");
    }

    static boolean validFilename(String filename) {
        return filename != null
            && !filename.isEmpty()
            && filename.length() <= 180
            && filename.getBytes(StandardCharsets.UTF_8).length <= 240
            && filename.equals(filename.trim())
            && !filename.startsWith(".")
            && filename.toLowerCase(Locale.ROOT).endsWith(".pdf")
            && !filename.matches(".*[\\x00-\\x1f\\x7f<>:\"/\\\\|?*\\u202a-\\u202e\\u2066-\\u2069].*");
    }

    static byte[] decodePdf(String encoded) {
        // Upper bound on the Base64 text length before decoding
        if (encoded == null || encoded.length() > 16777224) {
            throw new IllegalArgumentException("PDF 为空或超过 12MB，请重新下载");
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException malformed) {
            throw new IllegalArgumentException("PDF 内容编码无效");
        }
        if (bytes.length < 12 || bytes.length > MAX_BYTES
                || !new String(bytes, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")
                || !new String(
                    bytes,
                    Math.max(0, bytes.length - 1024),
                    Math.min(1024, bytes.length),
                    StandardCharsets.ISO_8859_1
                ).contains("%%EOF")) {
            throw new IllegalArgumentException("PDF 内容不完整，请重新下载");
        }
        return bytes;
    }

    static final class Cache {
        static final int MAX_FILES = 128;
        static final long MAX_TOTAL_BYTES = 128L * 1024 * 1024;
        static final long MIN_FREE_BYTES = 64L * 1024 * 1024;

        private final Map<String, Long> entries = new HashMap<>();
        private long totalBytes;
        private String owner = "";

        void setOwner(String next) {
            if (!validNonce(next, true)) {
                throw new IllegalArgumentException("文件登录状态无效");
            }
            if (!owner.equals(next)) {
                clear();
                owner = next;
            }
        }

        private String key(String requestOwner, String filename, String digest) {
            if (owner.isEmpty() || !owner.equals(requestOwner)) {
                throw new CacheException("登录身份已变化，请重新下载");
            }
            if (!validFilename(filename) || digest == null || !digest.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("PDF 缓存信息无效");
            }
            return owner + '\u0000' + filename + '\u0000' + digest;
        }

        String find(String requestOwner, String filename, String digest) {
            if (owner.isEmpty() || !owner.equals(requestOwner)) return null;
            String key = key(requestOwner, filename, digest);
            return entries.containsKey(key) ? key : null;
        }

        void requireRoom(long bytes, long usableSpace) {
            if (bytes <= 0 || bytes > MAX_BYTES) {
                throw new IllegalArgumentException("PDF 大小无效");
            }
            if (entries.size() >= MAX_FILES || totalBytes > MAX_TOTAL_BYTES - bytes) {
                throw new CacheException("临时资料较多，请先保存需要的文件，稍后再打开新资料");
            }
            if (usableSpace < MIN_FREE_BYTES || usableSpace - MIN_FREE_BYTES < bytes) {
                throw new CacheException("设备剩余空间不足，请清理一些空间后重试");
            }
        }

        String remember(String requestOwner, String filename, String digest, long bytes, long usableSpace) {
            String key = key(requestOwner, filename, digest);
            if (entries.containsKey(key)) {
                if (entries.get(key) != bytes) throw new IllegalArgumentException("PDF 缓存内容不一致");
                return key;
            }
            requireRoom(bytes, usableSpace);
            entries.put(key, bytes);
            totalBytes += bytes;
            return key;
        }

        void remove(String key) {
            Long bytes = entries.remove(key);
            if (bytes != null) totalBytes -= bytes;
        }

        void clear() {
            entries.clear();
            totalBytes = 0;
        }

        int size() { return entries.size(); }
        long bytes() { return totalBytes; }
    }
}
