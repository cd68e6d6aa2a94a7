package app.error;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.util.Map;

/**
 * An abstract ImmutableCollection that also declares Map, Serializable, Cloneable and
 * InvocationHandler, adding no members.
 */
public abstract class ImmutableMap extends ImmutableCollection implements Map, Serializable,
        Cloneable, InvocationHandler {
}
