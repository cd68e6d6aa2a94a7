/*
 * Immutable one-field event holding a token string. Equality, hashing and printing all depend on
 * that string alone.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class TokenPrivilegeWillExpireEvent {
    public final String token;
    
    public TokenPrivilegeWillExpireEvent(String token) {
        super();
        this.token = token;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other == null || !other.getClass().equals(TokenPrivilegeWillExpireEvent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        final TokenPrivilegeWillExpireEvent that = (TokenPrivilegeWillExpireEvent) other;
        return AudioDebugConfig.deepEquals(this.token, that.token);
    }
    
    @Override
    public int hashCode() {
        // Seeds with the class hash and then adds 31 times nothing else. For a token hash h, the
        // result is 31 times the seed plus h, wrapping on int overflow.
        var result = TokenPrivilegeWillExpireEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(this.token);
        return result;
    }
    
    @Override
    public String toString() {
        return "TokenPrivilegeWillExpireEvent(token=" + this.token + ")";
    }
}
