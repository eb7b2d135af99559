/*
 * Classifies attachments into the KIND_* codes from a file name and an optional MIME type, and
 * builds names for files in a local cache. detect and the is* helpers all start from
 * extractExtension, so a recognised extension settles the answer before the MIME type is looked
 * at. sanitizeFileName reduces any name to a single path segment. cacheFileName puts a short
 * SHA-256 tag of a key in front of that name, so files cached under different keys stay apart even
 * when their names match.
 */
package cn.fenritec.jianqiao;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class DocFormat {
    /**
     * Codes returned by detect. KIND_UNSUPPORTED (0) covers both unrecognised types and the legacy
     * doc and xls formats.
     */
    public static final int KIND_UNSUPPORTED = 0;
    public static final int KIND_PDF = 1;
    public static final int KIND_DOCX = 2;
    public static final int KIND_IMAGE = 3;
    public static final int KIND_TEXT = 4;
    public static final int KIND_VIDEO = 5;
    public static final int KIND_SPREADSHEET = 6;

    private DocFormat() {
    }

    /**
     * Extension first, MIME second: a known extension returns at once even when the MIME type
     * disagrees, so "a.pdf" with "image/png" gives KIND_PDF, and "doc" or "xls" gives
     * KIND_UNSUPPORTED whatever the MIME type. An empty or unknown extension falls through to the
     * MIME checks. A null or blank MIME type then gives KIND_UNSUPPORTED.
     */
    public static int detect(String fileName, String mimeType) {
        String extension = extractExtension(fileName);
        if (!extension.isEmpty()) {
            switch (extension) {
                case "pdf":
                    return KIND_PDF;
                case "docx":
                    return KIND_DOCX;
                case "xls":
                case "doc":
                    // Legacy Office binary formats are not supported.
                    return KIND_UNSUPPORTED;
                case "csv":
                case "xlsx":
                    return KIND_SPREADSHEET;
                case "png":
                case "jpg":
                case "jpeg":
                case "webp":
                case "heic":
                case "heif":
                case "gif":
                case "bmp":
                    return KIND_IMAGE;
                case "mp4":
                case "mov":
                case "m4v":
                case "webm":
                case "mkv":
                case "avi":
                case "3gp":
                case "3gpp":
                case "ts":
                    return KIND_VIDEO;
                case "txt":
                case "md":
                case "markdown":
                case "json":
                case "yaml":
                case "yml":
                case "log":
                    return KIND_TEXT;
                default:
                    break;
            }
        }

        if (mimeType == null || mimeType.trim().isEmpty()) {
            return KIND_UNSUPPORTED;
        }
        // Parameters are cut off and case is folded, so "Text/CSV; charset=UTF-8" compares as
        // "text/csv".
        String mime = mimeType.trim().toLowerCase(Locale.ROOT);
        int semicolon = mime.indexOf(';');
        if (semicolon >= 0) {
            mime = mime.substring(0, semicolon).trim();
        }
        if ("application/pdf".equals(mime)) return KIND_PDF;
        if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mime)) {
            return KIND_DOCX;
        }
        if ("application/msword".equals(mime)) return KIND_UNSUPPORTED;
        // Checked before the generic text/ prefix below, so text/csv comes back as
        // KIND_SPREADSHEET rather than KIND_TEXT.
        if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime)
                || "text/csv".equals(mime)
                || "application/csv".equals(mime)
                || "text/comma-separated-values".equals(mime)) {
            return KIND_SPREADSHEET;
        }
        if ("application/vnd.ms-excel".equals(mime)) return KIND_UNSUPPORTED;
        // Any image/ or video/ subtype is accepted here, including ones whose extension is not in
        // the switch above.
        if (mime.startsWith("image/")) return KIND_IMAGE;
        if (mime.startsWith("video/")) return KIND_VIDEO;
        if (mime.startsWith("text/")
                || "application/json".equals(mime)
                || "application/x-yaml".equals(mime)) {
            return KIND_TEXT;
        }
        return KIND_UNSUPPORTED;
    }

    /**
     * Picks out the xls case that detect folds into KIND_UNSUPPORTED, either by extension or by
     * the application/vnd.ms-excel MIME type with parameters removed. A null MIME type with any
     * other extension gives false.
     */
    public static boolean isLegacyXls(String fileName, String mimeType) {
        if ("xls".equals(extractExtension(fileName))) return true;
        if (mimeType == null) return false;
        String mime = mimeType.trim().toLowerCase(Locale.ROOT);
        int semicolon = mime.indexOf(';');
        if (semicolon >= 0) mime = mime.substring(0, semicolon).trim();
        return "application/vnd.ms-excel".equals(mime);
    }

    /**
     * Matches the csv extension or the three CSV MIME types that detect maps to KIND_SPREADSHEET,
     * so callers can tell CSV apart from xlsx within that kind.
     */
    public static boolean isCsvFile(String fileName, String mimeType) {
        if ("csv".equals(extractExtension(fileName))) return true;
        if (mimeType == null) return false;
        String mime = mimeType.trim().toLowerCase(Locale.ROOT);
        int semicolon = mime.indexOf(';');
        if (semicolon >= 0) mime = mime.substring(0, semicolon).trim();
        return "text/csv".equals(mime) || "application/csv".equals(mime)
                || "text/comma-separated-values".equals(mime);
    }

    /**
     * Judged by extension alone. csv is included here although detect classes it as a spreadsheet
     * rather than text.
     */
    public static boolean isCodeLikeText(String fileName) {
        String extension = extractExtension(fileName);
        return "json".equals(extension)
                || "yaml".equals(extension)
                || "yml".equals(extension)
                || "log".equals(extension)
                || "csv".equals(extension);
    }

    public static boolean isMarkdownFile(String fileName, String mimeType) {
        String extension = extractExtension(fileName);
        if ("md".equals(extension) || "markdown".equals(extension)) return true;
        if (mimeType == null) return false;
        String mime = mimeType.trim().toLowerCase(Locale.ROOT);
        // Uses a prefix match instead of stripping parameters, so "text/markdown; charset=utf-8"
        // still counts.
        return mime.startsWith("text/markdown") || mime.startsWith("text/x-markdown");
    }

    public static String extractExtension(String value) {
        if (value == null) {
            return "";
        }
        String text = value.trim();
        int query = text.indexOf('?');
        if (query >= 0) {
            text = text.substring(0, query);
        }
        int slash = Math.max(text.lastIndexOf('/'), text.lastIndexOf('\\'));
        if (slash >= 0) {
            text = text.substring(slash + 1);
        }
        int dot = text.lastIndexOf('.');
        if (dot < 0 || dot + 1 >= text.length()) {
            return "";
        }
        return text.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Result has no path separators, no ".." runs, no control characters and none of :*?"<>|, no
     * surrounding spaces or leading dots, and is never empty. Example: "../a:b.txt" becomes
     * ".._a:b.txt" after the separator pass, "__a:b.txt" after the ".." pass and "__a_b.txt" after
     * the character pass.
     */
    public static String sanitizeFileName(String value) {
        String name = value == null ? "" : value.trim();
        name = name.replace('\\', '_').replace('/', '_');
        while (name.contains("..")) {
            name = name.replace("..", "_");
        }

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch < 32 || ch == ':' || ch == '*' || ch == '?' || ch == '"'
                    || ch == '<' || ch == '>' || ch == '|') {
                out.append('_');
            } else {
                out.append(ch);
            }
        }
        name = out.toString().trim();
        while (name.startsWith(".")) name = name.substring(1);
        // Leading dots are removed after the character pass; "file" stands in for a name that ends
        // up empty, including null input.
        if (name.isEmpty()) name = "file";
        // Over 96 characters the extension is kept: with "pdf", keep is 95 - 3 = 92, giving 92 + 1
        // + 3 = 96 characters. keep has a floor of 16 characters of the base name. Without an
        // extension the name is simply cut to 96.
        if (name.length() > 96) {
            String extension = extractExtension(name);
            int keep = extension.isEmpty() ? 96 : Math.max(16, 95 - extension.length());
            name = extension.isEmpty()
                    ? name.substring(0, keep)
                    : name.substring(0, keep) + "." + extension;
        }
        return name;
    }

    /**
     * Gives "cache_", normally 12 lowercase hex digits, then "_". A null key hashes the word
     * "attachment", so all null keys share one prefix.
     */
    public static String cacheFilePrefix(String key) {
        return "cache_" + shortHash(key == null ? "attachment" : key) + "_";
    }

    /**
     * A null key makes the sanitised name itself the hash input, so the same name always maps to
     * the same cache file. Example: key "k" with name "a/b.pdf" gives the prefix for "k" followed
     * by "a_b.pdf".
     */
    public static String cacheFileName(String key, String fileName) {
        String safeName = sanitizeFileName(
                fileName == null || fileName.trim().isEmpty() ? "attachment" : fileName
        );
        return cacheFilePrefix(key == null ? safeName : key) + safeName;
    }

    /**
     * Hex-encodes the first 6 bytes of the SHA-256 digest, high nibble first, into 12 characters.
     * If the digest cannot be obtained it falls back to the hex of String.hashCode, which has at
     * most 8 characters, so the tag length is not fixed.
     */
    private static String shortHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(12);
            for (int i = 0; i < 6 && i < digest.length; i++) {
                out.append(Character.forDigit((digest[i] >>> 4) & 0x0f, 16));
                out.append(Character.forDigit(digest[i] & 0x0f, 16));
            }
            return out.toString();
        } catch (Exception e) {
            return Integer.toHexString(value.hashCode());
        }
    }
}
