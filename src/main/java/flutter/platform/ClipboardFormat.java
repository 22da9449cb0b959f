/*
 * Maps a MIME type to a clipboard format: "text/plain" yields PLAIN_TEXT, while anything else,
 * null included, goes to Result.fail and returns null.
 */
package flutter.platform;

import util.Result;

public enum ClipboardFormat {
    PLAIN_TEXT;

    public static ClipboardFormat fromMimeType(String mimeType) {
        for (ClipboardFormat format : values()) {
            if ("text/plain".equals(mimeType)) {
                return format;
            }
        }
        Result.fail(mimeType, "No such ClipboardContentFormat: ");
        return null;
    }
}
