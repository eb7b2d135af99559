/*
 * Holds static, stateless rules for the chat input bar. They pick the action button, give each
 * pick kind its MIME type, chooser title and multi-select setting, and decide how the attachment
 * panel reacts to toggles and back presses.
 */
package cn.fenritec.jianqiao;

public final class ChatComposerState {
    public static final int ACTION_PLUS = 0;
    public static final int ACTION_SEND = 1;
    public static final int MAX_MULTI_PICK_COUNT = 9;

    public static final int PICK_IMAGE = 1;
    public static final int PICK_VIDEO = 2;
    public static final int PICK_FILE = 3;
    public static final int PICK_CAMERA = 4;

    private ChatComposerState() {
    }

    public static int resolveActionButton(String text) {
        return resolveActionButton(text, false);
    }

    /**
     * Shows send when an attachment is pending or the text has non-whitespace characters. For
     * example "  " with no attachment gives ACTION_PLUS, and null text counts as empty.
     */
    public static int resolveActionButton(String text, boolean hasPendingAttachment) {
        return (hasPendingAttachment || (text != null && !text.trim().isEmpty()))
                ? ACTION_SEND
                : ACTION_PLUS;
    }

    public static String mimeTypeForPickKind(int pickKind) {
        switch (pickKind) {
            case PICK_IMAGE:
                return "image/*";
            case PICK_VIDEO:
                return "video/*";
            case PICK_CAMERA:
                return "image/jpeg";
            default:
                return "*/*";
        }
    }

    public static String chooserTitleForPickKind(int pickKind) {
        switch (pickKind) {
            case PICK_IMAGE:
                return "从相册选择";
            case PICK_VIDEO:
                return "选择视频";
            case PICK_CAMERA:
                return "拍摄照片";
            default:
                return "选择文件";
        }
    }

    public static boolean allowsMultipleSelection(int pickKind) {
        // Only image picks allow multiple selection.
        return pickKind == PICK_IMAGE;
    }

    public static boolean panelVisibleAfterToggle(boolean currentlyVisible, boolean hasTextInput) {
        // Typed text always forces the panel hidden; otherwise each toggle flips it.
        return hasTextInput ? false : !currentlyVisible;
    }

    public static boolean shouldConsumeBackPress(boolean panelVisible) {
        // The back press is consumed exactly when the panel is visible.
        return panelVisible;
    }
}
