// Stand-in for RxAndroidBle's GATT status name table (flutter_reactive_ble bundles RxAndroidBle; the
// served RxAndroidBle is not used, see README); only the table the BLE exceptions read is here.
package dh;

import java.util.HashMap;
import java.util.Map;

public final class StatusNames {
    private StatusNames() {
    }

    /** The Android GATT status and disconnect reason codes, by number. */
    public static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(0x00, "GATT_SUCCESS");
        NAMES.put(0x01, "GATT_INVALID_HANDLE");
        NAMES.put(0x02, "GATT_READ_NOT_PERMIT");
        NAMES.put(0x03, "GATT_WRITE_NOT_PERMIT");
        NAMES.put(0x04, "GATT_INVALID_PDU");
        NAMES.put(0x05, "GATT_INSUF_AUTHENTICATION");
        NAMES.put(0x06, "GATT_REQ_NOT_SUPPORTED");
        NAMES.put(0x07, "GATT_INVALID_OFFSET");
        NAMES.put(0x08, "GATT_INSUF_AUTHORIZATION or GATT_CONN_TIMEOUT");
        NAMES.put(0x09, "GATT_PREPARE_Q_FULL");
        NAMES.put(0x0a, "GATT_NOT_FOUND");
        NAMES.put(0x0b, "GATT_NOT_LONG");
        NAMES.put(0x0c, "GATT_INSUF_KEY_SIZE");
        NAMES.put(0x0d, "GATT_INVALID_ATTR_LEN");
        NAMES.put(0x0e, "GATT_ERR_UNLIKELY");
        NAMES.put(0x0f, "GATT_INSUF_ENCRYPTION");
        NAMES.put(0x10, "GATT_UNSUPPORT_GRP_TYPE");
        NAMES.put(0x11, "GATT_INSUF_RESOURCE");
        NAMES.put(0x13, "GATT_CONN_TERMINATE_PEER_USER");
        NAMES.put(0x16, "GATT_CONN_TERMINATE_LOCAL_HOST");
        NAMES.put(0x22, "GATT_CONN_LMP_TIMEOUT");
        NAMES.put(0x3e, "GATT_CONN_FAIL_ESTABLISH");
        NAMES.put(0x80, "GATT_NO_RESOURCES");
        NAMES.put(0x81, "GATT_INTERNAL_ERROR");
        NAMES.put(0x82, "GATT_WRONG_STATE");
        NAMES.put(0x83, "GATT_DB_FULL");
        NAMES.put(0x84, "GATT_BUSY");
        NAMES.put(0x85, "GATT_ERROR");
        NAMES.put(0x86, "GATT_CMD_STARTED");
        NAMES.put(0x87, "GATT_ILLEGAL_PARAMETER");
        NAMES.put(0x88, "GATT_PENDING");
        NAMES.put(0x89, "GATT_AUTH_FAIL");
        NAMES.put(0x8a, "GATT_MORE");
        NAMES.put(0x8b, "GATT_INVALID_CFG");
        NAMES.put(0x8c, "GATT_SERVICE_STARTED");
        NAMES.put(0x8d, "GATT_ENCRYPTED_NO_MITM");
        NAMES.put(0x8e, "GATT_NOT_ENCRYPTED");
        NAMES.put(0x8f, "GATT_CONGESTED");
        NAMES.put(0x100, "GATT_CONN_CANCEL");
        NAMES.put(0x101, "GATT_FAILURE");
    }
}
