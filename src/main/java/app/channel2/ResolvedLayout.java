/*
 * Immutable call-layout value with fifteen nullable fields. They cover call and group ids, a
 * participant count, flags, enum-typed policies, a StageBackground, a timestamp and two raw lists.
 * The constructor, equals, hashCode and toString each handle all fifteen fields in declaration
 * order. A new field therefore has to be added to all four, or two objects that differ only in
 * that field would compare equal.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import java.util.List;

/**
 * ResolvedLayout Pigeon data class.
 *
 * 통화 화면 레이아웃의 해석 결과(슬롯, 배경, 통화 상태 등)를 담는다.
 */
public final class ResolvedLayout {
    public final String callId;
    public final String groupId;
    /**
     * Stored apart from slots and remoteUids. Nothing here checks that it matches the size of
     * either list.
     */
    public final Long participantCount;
    public final Boolean groupDraggable;
    public final FocusKind snapPolicy;
    public final Long transitionMs;
    public final StageBackground background;
    public final Boolean callConnected;
    public final GradeKind presentationContext;
    /**
     * Raw List whose element type is not checked here. The reference is kept as passed, so a
     * caller that later mutates it changes this object's equality and hash.
     */
    public final List slots;
    /**
     * Part of equals and hashCode, so two layouts resolved at different times are unequal even
     * when every other field matches.
     */
    public final Long resolvedAtMs;
    public final Boolean endedActionsVisible;
    public final Boolean incomingActionsVisible;
    public final Boolean callEnded;
    /**
     * Raw List, kept by reference just like slots, and compared last in equals.
     */
    public final List remoteUids;
    
    /**
     * Assigns every argument directly, with no checks or defaults. Any of the six Boolean fields
     * can be null, so reading one as a primitive boolean throws NullPointerException unless null
     * is handled first.
     */
    public ResolvedLayout(String callId, String groupId, Long participantCount, Boolean groupDraggable, FocusKind snapPolicy, Long transitionMs, StageBackground background, Boolean callConnected, GradeKind presentationContext, List slots, Long resolvedAtMs, Boolean endedActionsVisible, Boolean incomingActionsVisible, Boolean callEnded, List remoteUids) {
        super();
        this.callId = callId;
        this.groupId = groupId;
        this.participantCount = participantCount;
        this.groupDraggable = groupDraggable;
        this.snapPolicy = snapPolicy;
        this.transitionMs = transitionMs;
        this.background = background;
        this.callConnected = callConnected;
        this.presentationContext = presentationContext;
        this.slots = slots;
        this.resolvedAtMs = resolvedAtMs;
        this.endedActionsVisible = endedActionsVisible;
        this.incomingActionsVisible = incomingActionsVisible;
        this.callEnded = callEnded;
        this.remoteUids = remoteUids;
    }
    
    @Override
    public boolean equals(Object other) {
        // Demands the exact class, so only another ResolvedLayout can be equal. Null is rejected
        // before the identity check.
        if (other == null || !other.getClass().equals(ResolvedLayout.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        final ResolvedLayout that = (ResolvedLayout) other;
        // Compares all fifteen fields in declaration order and stops at the first mismatch. The
        // two lists are checked tenth and fifteenth, so a callId difference returns false without
        // touching them.
        return AudioDebugConfig.deepEquals(this.callId, that.callId) && AudioDebugConfig.deepEquals(this.groupId, that.groupId) && AudioDebugConfig.deepEquals(this.participantCount, that.participantCount) && AudioDebugConfig.deepEquals(this.groupDraggable, that.groupDraggable) && AudioDebugConfig.deepEquals(this.snapPolicy, that.snapPolicy) && AudioDebugConfig.deepEquals(this.transitionMs, that.transitionMs) && AudioDebugConfig.deepEquals(this.background, that.background) && AudioDebugConfig.deepEquals(this.callConnected, that.callConnected) && AudioDebugConfig.deepEquals(this.presentationContext, that.presentationContext) && AudioDebugConfig.deepEquals(this.slots, that.slots) && AudioDebugConfig.deepEquals(this.resolvedAtMs, that.resolvedAtMs) && AudioDebugConfig.deepEquals(this.endedActionsVisible, that.endedActionsVisible) && AudioDebugConfig.deepEquals(this.incomingActionsVisible, that.incomingActionsVisible) && AudioDebugConfig.deepEquals(this.callEnded, that.callEnded) && AudioDebugConfig.deepEquals(this.remoteUids, that.remoteUids);
    }
    
    @Override
    public int hashCode() {
        // Uses the same 31-based fold as equals' field order, seeded with the class hash. Every
        // field that equals compares also feeds the hash, so equal layouts hash alike.
        var result = ResolvedLayout.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(this.callId);
        result = 31 * result + AudioDebugConfig.deepHash(this.groupId);
        result = 31 * result + AudioDebugConfig.deepHash(this.participantCount);
        result = 31 * result + AudioDebugConfig.deepHash(this.groupDraggable);
        result = 31 * result + AudioDebugConfig.deepHash(this.snapPolicy);
        result = 31 * result + AudioDebugConfig.deepHash(this.transitionMs);
        result = 31 * result + AudioDebugConfig.deepHash(this.background);
        result = 31 * result + AudioDebugConfig.deepHash(this.callConnected);
        result = 31 * result + AudioDebugConfig.deepHash(this.presentationContext);
        result = 31 * result + AudioDebugConfig.deepHash(this.slots);
        result = 31 * result + AudioDebugConfig.deepHash(this.resolvedAtMs);
        result = 31 * result + AudioDebugConfig.deepHash(this.endedActionsVisible);
        result = 31 * result + AudioDebugConfig.deepHash(this.incomingActionsVisible);
        result = 31 * result + AudioDebugConfig.deepHash(this.callEnded);
        result = 31 * result + AudioDebugConfig.deepHash(this.remoteUids);
        return result;
    }
    
    @Override
    public String toString() {
        // Prints every field, including both lists through their own toString. The string grows
        // with the number of slots and remote uids.
        return "ResolvedLayout(callId="
              + this.callId
              + ", groupId="
              + this.groupId
              + ", participantCount="
              + this.participantCount
              + ", groupDraggable="
              + this.groupDraggable
              + ", snapPolicy="
              + this.snapPolicy
              + ", transitionMs="
              + this.transitionMs
              + ", background="
              + this.background
              + ", callConnected="
              + this.callConnected
              + ", presentationContext="
              + this.presentationContext
              + ", slots="
              + this.slots
              + ", resolvedAtMs="
              + this.resolvedAtMs
              + ", endedActionsVisible="
              + this.endedActionsVisible
              + ", incomingActionsVisible="
              + this.incomingActionsVisible
              + ", callEnded="
              + this.callEnded
              + ", remoteUids="
              + this.remoteUids
              + ")";
    }
}
