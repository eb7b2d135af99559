package cn.fenritec.jianqiao;

/**
 * Process-wide state that MainActivity keeps current (whether the app is in front, and which room
 * it shows), and the MIME lookup shared by the message model, the send path and the downloader.
 */
public final class AppState {
    private AppState() {
    }

    public static volatile boolean isForeground = false;
    public static volatile String activeRoomToken = "";

    /**
     * Same order as AttachmentShareHelper: the name's extension, then the hint; an unknown type
     * becomes application/octet-stream instead of a wildcard.
     */
    public static String resolveMimeType(String name, String mimeHint) {
        String mime = AttachmentShareHelper.resolveShareMimeType(name, mimeHint);
        return "*/*".equals(mime) ? "application/octet-stream" : mime;
    }
}
