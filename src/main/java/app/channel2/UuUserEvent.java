/*
 * Immutable wrapper around a single userId string, with exact-class equality, a class-seeded hash
 * and a readable toString.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class UuUserEvent {
    public final String userId;

    public UuUserEvent(final String userId) {
        // userId is not validated and may be null or empty.
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(UuUserEvent.class)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final UuUserEvent other = (UuUserEvent) o;
        return (AudioDebugConfig.deepEquals(this.userId, other.userId));
    }

    @Override
    public int hashCode() {
        // Uses the Class identity hash as the seed, so the value differs between runs. It is then
        // 31*seed plus the userId hash, wrapping on overflow.
        int result = UuUserEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(this.userId); 
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder("UuUserEvent(");
        output.append("userId=").append(userId);
        output.append(")");
        return output.toString();
    }
}
