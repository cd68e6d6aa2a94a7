package app.channel2;

import app.util.coroutines.AudioDebugConfig;

/**
 * Groups the eight optional components of one slot; any of them may be null.
 */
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
     * Arguments map one to one onto the fields in declaration order; several share a type, so a
     * swapped pair still compiles.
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
        // Exact class match, so only another SlotComponents can be equal.
        if (other == null || !other.getClass().equals(SlotComponents.class)) return false;
        if (this == other) return true;
        final SlotComponents right = (SlotComponents) other;
        // All eight components must match, so equality is only as deep as each component type's
        // own equals.
        return AudioDebugConfig.areEqual(this.avatar, right.avatar) &&AudioDebugConfig.areEqual(this.avatarRipple, right.avatarRipple) &&AudioDebugConfig.areEqual(this.username, right.username) &&AudioDebugConfig.areEqual(this.status, right.status) &&AudioDebugConfig.areEqual(this.micOffIcon, right.micOffIcon) &&AudioDebugConfig.areEqual(this.videoOffIcon, right.videoOffIcon) &&AudioDebugConfig.areEqual(this.networkIcon, right.networkIcon) &&AudioDebugConfig.areEqual(this.speakingRing, right.speakingRing);
    }

    @Override
    public final int hashCode() {
        // Seeded with the class hash, matching the exact-class test in equals.
        int result = SlotComponents.class.hashCode();
        // Components are folded in declaration order; reordering them, or leaving one out of
        // equals, breaks the link between equals and hashCode.
        result = 31 * result + AudioDebugConfig.hashCodeOf(avatar);
        result = 31 * result + AudioDebugConfig.hashCodeOf(avatarRipple);
        result = 31 * result + AudioDebugConfig.hashCodeOf(username);
        result = 31 * result + AudioDebugConfig.hashCodeOf(status);
        result = 31 * result + AudioDebugConfig.hashCodeOf(micOffIcon);
        result = 31 * result + AudioDebugConfig.hashCodeOf(videoOffIcon);
        result = 31 * result + AudioDebugConfig.hashCodeOf(networkIcon);
        result = 31 * result + AudioDebugConfig.hashCodeOf(speakingRing);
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
