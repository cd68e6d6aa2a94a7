package events;

/** Tests one event. */
public interface EventPredicate<T> {
    boolean test(T value);
}
