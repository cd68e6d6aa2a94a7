/*
 * Gives each thread its own Mac, created through EngineFactory.alternateFactory and initialised
 * with macSpec's key on that thread's first get().
 */
package crypto2;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import rb.MacSpec;

public final class ThreadLocalMac extends ThreadLocal {
    public final MacSpec macSpec;

    public ThreadLocalMac(MacSpec macSpec) {
        super();
        this.macSpec = macSpec;
    }

    @Override
    public final Object initialValue() {
        MacSpec macSpec = this.macSpec;
        try {
            Mac mac = (Mac) EngineFactory.alternateFactory.factory.create((String) macSpec.algorithm);
            mac.init((SecretKeySpec) macSpec.key);
            return mac;
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
