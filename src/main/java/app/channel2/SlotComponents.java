/*
 * Immutable bundle of eight component references: an avatar, an avatar ripple, username and status
 * text, mic-off, video-off and network icons, and a speaking ring. Equality requires all eight to
 * match, and the hash folds them in declaration order. The equals and hashCode of each component
 * type therefore decide the result for the bundle.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;

public final class SlotComponents {

    public final AvatarComponent avatar;
    public final AvatarRippleComponent avatarRipple;
    public final TextComponent username;
    public final TextComponent status;
    public final IconComponent micOffIcon;
    public final IconComponent videoOffIcon;
    public final IconComponent networkIcon;
    public final SpeakingRingComponent speakingRing;

    /**
     * Arguments map one to one onto fields in declaration order. username and status are both
     * TextComponent, and the three icons are all IconComponent, so swapping arguments of the same
     * type compiles but puts them in the wrong fields.
     */
    public SlotComponents(AvatarComponent avatar, AvatarRippleComponent avatarRipple, TextComponent username, TextComponent status, IconComponent micOffIcon, IconComponent videoOffIcon, IconComponent networkIcon, SpeakingRingComponent speakingRing) {

        this.avatar = avatar;
        this.avatarRipple = avatarRipple;
        this.username = username;
        this.status = status;
        this.micOffIcon = micOffIcon;
        this.videoOffIcon = videoOffIcon;
        this.networkIcon = networkIcon;
        this.speakingRing = speakingRing;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(SlotComponents.class)) return false;
        if (this == other) return true;
        final SlotComponents right = (SlotComponents) other;
        // A difference in any one of the eight components makes two bundles unequal.
        return AudioDebugConfig.deepEquals(this.avatar, right.avatar) &&AudioDebugConfig.deepEquals(this.avatarRipple, right.avatarRipple) &&AudioDebugConfig.deepEquals(this.username, right.username) &&AudioDebugConfig.deepEquals(this.status, right.status) &&AudioDebugConfig.deepEquals(this.micOffIcon, right.micOffIcon) &&AudioDebugConfig.deepEquals(this.videoOffIcon, right.videoOffIcon) &&AudioDebugConfig.deepEquals(this.networkIcon, right.networkIcon) &&AudioDebugConfig.deepEquals(this.speakingRing, right.speakingRing);
    }

    @Override
    public final int hashCode() {
        // Applies eight steps of result = 31 * result + hash(field) on top of the class hash;
        // reordering the steps changes the hash of every instance.
        int result = SlotComponents.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(avatar);
        result = 31 * result + AudioDebugConfig.deepHash(avatarRipple);
        result = 31 * result + AudioDebugConfig.deepHash(username);
        result = 31 * result + AudioDebugConfig.deepHash(status);
        result = 31 * result + AudioDebugConfig.deepHash(micOffIcon);
        result = 31 * result + AudioDebugConfig.deepHash(videoOffIcon);
        result = 31 * result + AudioDebugConfig.deepHash(networkIcon);
        result = 31 * result + AudioDebugConfig.deepHash(speakingRing);
        return result;
    }

    @Override
    public final String toString() {
        return "SlotComponents(" +
            "avatar=" + avatar +
            ", avatarRipple=" + avatarRipple +
            ", username=" + username +
            ", status=" + status +
            ", micOffIcon=" + micOffIcon +
            ", videoOffIcon=" + videoOffIcon +
            ", networkIcon=" + networkIcon +
            ", speakingRing=" + speakingRing +
            ')';
    }

}
