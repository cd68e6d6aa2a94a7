package timing;

/** The wall clock a scheduler config reads the time from. */
public final class SchedulerClock {
}
