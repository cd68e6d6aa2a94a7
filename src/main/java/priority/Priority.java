package priority;

/** How soon an event should be sent. */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
