/*
 * Immutable description of one slot in a layout. It holds an id and role, identifiers of a remote
 * user, a NormalizedRect, stacking order, interaction flags, shape, border, margin, stream
 * settings, mute flags, components, a backdrop colour value, drag offsets, a fit mode and an
 * override text. The positional constructor sets all 23 fields once, and each one is a nullable
 * reference. equals, hashCode and toString each walk the fields in declaration order. Nested
 * values such as rect and margin go to the same AudioDebugConfig helpers as the plain fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;
import unnamed.StringFormat;

public final class SlotPlacement {
    public final String slotId;
    public final BandKind role;
    /**
     * remoteUid and remoteUserId are independent fields, and nothing here requires either or both
     * of them to be set.
     */
    public final Long remoteUid;
    public final String remoteUserId;
    /**
     * Held by reference rather than copied, so this slot shares the NormalizedRect instance it was
     * given.
     */
    public final NormalizedRect rect;
    public final Long zOrder;
    /**
     * draggable and tappable are boxed, so each may be true, false or null.
     */
    public final Boolean draggable;
    public final Boolean tappable;
    public final TrendKind shape;
    public final Double cornerRadius;
    public final SlotBorder border;
    public final SlotMargin margin;
    /**
     * Kept as free text, with no format parsed or checked here.
     */
    public final String aspectRatio;
    public final QoeConfig streamType;
    public final String statusText;
    /**
     * audioMuted and videoMuted are likewise nullable Booleans.
     */
    public final Boolean audioMuted;
    public final Boolean videoMuted;
    public final SlotComponents components;
    /**
     * Stored as a nullable Long, and nothing here checks that the value fits in 32 bits.
     */
    public final Long noVideoBackdropColorArgb;
    /**
     * dragOffsetDx and dragOffsetDy are both Double and sit next to each other in the constructor,
     * so swapping them compiles without complaint.
     */
    public final Double dragOffsetDx;
    public final Double dragOffsetDy;
    public final DownsampleTask fitMode;
    public final String displayNameOverrideText;

    /**
     * Takes all 23 values by position in declaration order. Neighbouring parameters of the same
     * type, such as draggable and tappable or audioMuted and videoMuted, are easy to swap without
     * a compile error.
     */
    public SlotPlacement(String slotId, BandKind role, Long remoteUid, String remoteUserId, NormalizedRect rect, Long zOrder, Boolean draggable, Boolean tappable, TrendKind shape, Double cornerRadius, SlotBorder border, SlotMargin margin, String aspectRatio, QoeConfig streamType, String statusText, Boolean audioMuted, Boolean videoMuted, SlotComponents components, Long noVideoBackdropColorArgb, Double dragOffsetDx, Double dragOffsetDy, DownsampleTask fitMode, String displayNameOverrideText) {
        this.slotId = slotId;
        this.role = role;
        this.remoteUid = remoteUid;
        this.remoteUserId = remoteUserId;
        this.rect = rect;
        this.zOrder = zOrder;
        this.draggable = draggable;
        this.tappable = tappable;
        this.shape = shape;
        this.cornerRadius = cornerRadius;
        this.border = border;
        this.margin = margin;
        this.aspectRatio = aspectRatio;
        this.streamType = streamType;
        this.statusText = statusText;
        this.audioMuted = audioMuted;
        this.videoMuted = videoMuted;
        this.components = components;
        this.noVideoBackdropColorArgb = noVideoBackdropColorArgb;
        this.dragOffsetDx = dragOffsetDx;
        this.dragOffsetDy = dragOffsetDy;
        this.fitMode = fitMode;
        this.displayNameOverrideText = displayNameOverrideText;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(SlotPlacement.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        SlotPlacement that = (SlotPlacement) other;
        // Compares all 23 fields in declaration order and stops at the first mismatch. A field
        // added to the class must also be added here, to hashCode and to toString, so that equal
        // objects keep equal hashes.
        return AudioDebugConfig.deepEquals(this.slotId, that.slotId) && AudioDebugConfig.deepEquals(this.role, that.role) && AudioDebugConfig.deepEquals(this.remoteUid, that.remoteUid) && AudioDebugConfig.deepEquals(this.remoteUserId, that.remoteUserId) && AudioDebugConfig.deepEquals(this.rect, that.rect) && AudioDebugConfig.deepEquals(this.zOrder, that.zOrder) && AudioDebugConfig.deepEquals(this.draggable, that.draggable) && AudioDebugConfig.deepEquals(this.tappable, that.tappable) && AudioDebugConfig.deepEquals(this.shape, that.shape) && AudioDebugConfig.deepEquals(this.cornerRadius, that.cornerRadius) && AudioDebugConfig.deepEquals(this.border, that.border) && AudioDebugConfig.deepEquals(this.margin, that.margin) && AudioDebugConfig.deepEquals(this.aspectRatio, that.aspectRatio) && AudioDebugConfig.deepEquals(this.streamType, that.streamType) && AudioDebugConfig.deepEquals(this.statusText, that.statusText) && AudioDebugConfig.deepEquals(this.audioMuted, that.audioMuted) && AudioDebugConfig.deepEquals(this.videoMuted, that.videoMuted) && AudioDebugConfig.deepEquals(this.components, that.components) && AudioDebugConfig.deepEquals(this.noVideoBackdropColorArgb, that.noVideoBackdropColorArgb) && AudioDebugConfig.deepEquals(this.dragOffsetDx, that.dragOffsetDx) && AudioDebugConfig.deepEquals(this.dragOffsetDy, that.dragOffsetDy) && AudioDebugConfig.deepEquals(this.fitMode, that.fitMode) && AudioDebugConfig.deepEquals(this.displayNameOverrideText, that.displayNameOverrideText);
    }

    @Override
    public final int hashCode() {
        // Each step adds one field's hash to the running int and multiplies by 31, wrapping on
        // overflow. The last field, displayNameOverrideText, is added with no multiply after it.
        int result = SlotPlacement.class.hashCode() * 31;
        result = (AudioDebugConfig.deepHash(this.slotId) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.role) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.remoteUid) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.remoteUserId) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.rect) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.zOrder) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.draggable) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.tappable) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.shape) + result) * 31;
        // cornerRadius, dragOffsetDx and dragOffsetDy go through Logger2.combineHash instead of the
        // plain add-and-multiply step used for the other fields.
        result = Logger2.combineHash(this.cornerRadius, result, 31);
        result = (AudioDebugConfig.deepHash(this.border) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.margin) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.aspectRatio) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.streamType) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.statusText) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.audioMuted) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.videoMuted) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.components) + result) * 31;
        result = (AudioDebugConfig.deepHash(this.noVideoBackdropColorArgb) + result) * 31;
        result = Logger2.combineHash(this.dragOffsetDx, result, 31);
        result = Logger2.combineHash(this.dragOffsetDy, result, 31);
        result = (AudioDebugConfig.deepHash(this.fitMode) + result) * 31;
        return AudioDebugConfig.deepHash(this.displayNameOverrideText) + result;
    }

    /**
     * Nested rect, margin and border values print through their own toString, so rect appears as
     * NormalizedRect(x=..., y=..., w=..., h=...).
     */
    @Override
    public final String toString() {
        // zOrder is labelled z in this output. The final field and the closing parenthesis are
        // passed separately to StringFormat.appendAndFinish rather than appended to the builder.
        return StringFormat.appendAndFinish(
                new StringBuilder("SlotPlacement(slotId=").append(this.slotId)
                        .append(", role=").append(this.role)
                        .append(", remoteUid=").append(this.remoteUid)
                        .append(", remoteUserId=").append(this.remoteUserId)
                        .append(", rect=").append(this.rect)
                        .append(", z=").append(this.zOrder)
                        .append(", draggable=").append(this.draggable)
                        .append(", tappable=").append(this.tappable)
                        .append(", shape=").append(this.shape)
                        .append(", cornerRadius=").append(this.cornerRadius)
                        .append(", border=").append(this.border)
                        .append(", margin=").append(this.margin)
                        .append(", aspectRatio=").append(this.aspectRatio)
                        .append(", streamType=").append(this.streamType)
                        .append(", statusText=").append(this.statusText)
                        .append(", audioMuted=").append(this.audioMuted)
                        .append(", videoMuted=").append(this.videoMuted)
                        .append(", components=").append(this.components)
                        .append(", noVideoBackdropColorArgb=").append(this.noVideoBackdropColorArgb)
                        .append(", dragOffsetDx=").append(this.dragOffsetDx)
                        .append(", dragOffsetDy=").append(this.dragOffsetDy)
                        .append(", fitMode=").append(this.fitMode)
                        .append(", displayNameOverrideText="),
                this.displayNameOverrideText,
                ")");
    }
}
