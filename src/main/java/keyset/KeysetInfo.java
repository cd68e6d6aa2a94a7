/*
 * Value describing one key of a keyset: its status, id, type and prefix, with field-wise equality
 * and a matching hash.
 */
package keyset;

import java.util.Objects;

import proxy.KeyStatus;
import unnamed.StringFormat;

public final class KeysetInfo {
    public final KeyStatus status;
    public final int keyId;
    public final String keyType;
    public final String keyPrefix;

    public KeysetInfo(KeyStatus keyStatus, int keyId, String keyType, String keyPrefix) {
        this.status = keyStatus;
        this.keyId = keyId;
        this.keyType = keyType;
        this.keyPrefix = keyPrefix;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof KeysetInfo)) {
            return false;
        }
        KeysetInfo keysetInfo = (KeysetInfo) obj;
        // Status is compared by reference and the strings by content. A null keyType or keyPrefix
        // on this object throws NullPointerException.
        if (this.status == keysetInfo.status && this.keyId == keysetInfo.keyId && this.keyType.equals(keysetInfo.keyType) && this.keyPrefix.equals(keysetInfo.keyPrefix)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(new Object[]{this.status, Integer.valueOf(this.keyId), this.keyType, this.keyPrefix});
    }

    @Override
    public final String toString() {
        // The builder starts with status, keyId and the opening quote of keyType. It then passes
        // the type, the prefix and the closing text to StringFormat.appendAll.
        StringBuilder sb = new StringBuilder("(status=");
        sb.append(this.status);
        sb.append(", keyId=");
        sb.append(this.keyId);
        sb.append(", keyType='");
        return StringFormat.appendAll(sb, this.keyType, "', keyPrefix='", this.keyPrefix, "')");
    }
}
