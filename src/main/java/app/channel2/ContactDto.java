/*
 * Immutable contact record of a user id, a display name and an avatar path, with value equality
 * over all three fields and a text form assembled through StringFormat.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import unnamed.StringFormat;

public final class ContactDto {

    public final String userId;
    public final String displayName;
    public final String avatarPath;

    /**
     * All three strings are stored as given, with no checks.
     */
    public ContactDto(String userId, String displayName, String avatarPath) {

        this.userId = userId;
        this.displayName = displayName;
        this.avatarPath = avatarPath;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(ContactDto.class)) return false;
        if (this == other) return true;
        final ContactDto right = (ContactDto) other;
        return AudioDebugConfig.deepEquals(this.userId, right.userId) &&AudioDebugConfig.deepEquals(this.displayName, right.displayName) &&AudioDebugConfig.deepEquals(this.avatarPath, right.avatarPath);
    }

    @Override
    public final int hashCode() {
        // Folds userId, displayName and avatarPath in declaration order onto the class hash,
        // multiplying the running value by 31 before each field is added.
        int result = ContactDto.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(userId);
        result = 31 * result + AudioDebugConfig.deepHash(displayName);
        result = 31 * result + AudioDebugConfig.deepHash(avatarPath);
        return result;
    }

    @Override
    public final String toString() {
        // The literal pieces give the shape ContactDto(userId=..., displayName=...,
        // avatarPath=...), with avatarPath and the closing parenthesis passed in the outer call.
        return StringFormat.appendAndFinish(StringFormat.newBuilder("ContactDto(userId=", userId, ", displayName=", displayName, ", avatarPath="), avatarPath, ")");
    }

}
