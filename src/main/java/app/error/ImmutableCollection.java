package app.error;

/**
 * Common base of {@link ImmutableList} and {@link ImmutableMap}; declares no members, the
 * collection behaviour comes from subclasses.
 */
public abstract class ImmutableCollection {
}
