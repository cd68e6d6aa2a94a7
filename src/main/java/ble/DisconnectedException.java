/*
 * Builds disconnect messages that name the device through LogTags.tag and turn a GATT status code
 * into a name using the StatusNames.NAMES table.
 */
package ble;

import dh.StatusNames;
import xg.LogTags;
import unnamed.StringFormat;

public final class DisconnectedException extends BleException {
    /**
     * Used when the disconnect comes from an exception rather than from a status, so the message
     * shows status -1.
     */
    public DisconnectedException(String id, Exception cause) {
        super(buildMessage(-1, id), cause);
    }

    public DisconnectedException(String id, int gattCode) {
        super(buildMessage(gattCode, id));
    }

    /**
     * Any code with no entry in NAMES is shown as "UNKNOWN"; StringFormat.formatStatus finishes
     * the text with the name and the closing parenthesis.
     */
    public static String buildMessage(int gattCode, String id) {
        String name = (String) StatusNames.NAMES.get(gattCode);
        if (name == null) {
            name = "UNKNOWN";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Disconnected from ");
        builder.append(LogTags.tag(id));
        builder.append(" with status ");
        builder.append(gattCode);
        builder.append(" (");
        return StringFormat.formatStatus(builder, name, ")");
    }
}
