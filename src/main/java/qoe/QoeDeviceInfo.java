/*
 * Value pair of a device model and an OS version; its text form always reports deviceType=android,
 * though no such field is stored.
 */
package qoe;

import unnamed.StringFormat;

public final class QoeDeviceInfo {
    public final String deviceModel;
    public final String osVersion;

    public QoeDeviceInfo(String deviceModel, String osVersion) {
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof QoeDeviceInfo) {
                QoeDeviceInfo that = (QoeDeviceInfo) other;
                // Both fields must be non-null, because equals and hashCode call methods on them.
                return deviceModel.equals(that.deviceModel) && osVersion.equals(that.osVersion);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The constant subtracted is the same for every instance, so only the two field hashes
        // decide which instances collide.
        return (deviceModel.hashCode() * 31 + osVersion.hashCode()) * 31 - 861391249;
    }

    @Override
    public final String toString() {
        return StringFormat.joinFields(
                "QoeDeviceInfo(deviceModel=", deviceModel,
                ", osVersion=", osVersion,
                ", deviceType=android)");
    }
}
