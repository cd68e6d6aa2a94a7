package events;

/** Takes one event. */
public interface EventConsumer<T> {
    void accept(T value);
}
