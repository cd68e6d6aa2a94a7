package app.error;

import java.io.Serializable;
import java.util.List;
import java.util.RandomAccess;

/**
 * An abstract ImmutableCollection that also declares List, RandomAccess, Cloneable and
 * Serializable, adding no members.
 */
public abstract class ImmutableList
        extends ImmutableCollection
        implements List, RandomAccess, Cloneable, Serializable {
}
