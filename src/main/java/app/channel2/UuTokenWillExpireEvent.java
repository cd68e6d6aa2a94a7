/*
 * Immutable one-field event holding a boxed secondsLeft, with exact-class equals, a hashCode
 * seeded from the class and a toString.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class UuTokenWillExpireEvent {
    public final Long secondsLeft;

    public UuTokenWillExpireEvent(final Long secondsLeft) {
        // Stored unchecked, so secondsLeft may be null, zero or negative.
        this.secondsLeft = secondsLeft;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(UuTokenWillExpireEvent.class)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final UuTokenWillExpireEvent other = (UuTokenWillExpireEvent) o;
        return (AudioDebugConfig.deepEquals(this.secondsLeft, other.secondsLeft));
    }

    @Override
    public int hashCode() {
        int result = UuTokenWillExpireEvent.class.hashCode();
        // With one field the hash is 31 times the class identity hash plus the field's hash,
        // wrapping on overflow. The class seed makes it vary between runs.
        result = 31 * result + AudioDebugConfig.deepHash(this.secondsLeft); 
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder("UuTokenWillExpireEvent(");
        output.append("secondsLeft=").append(secondsLeft);
        output.append(")");
        return output.toString();
    }
}
