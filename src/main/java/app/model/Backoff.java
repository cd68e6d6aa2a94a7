/*
 * Produces randomized retry delays: each call returns the stored delay with uniform jitter added,
 * then grows the stored delay by the multiplier, capped at the maximum.
 */
package app.model;

import app.error.NetSupport;

import java.util.Random;

public final class Backoff {
    public Random random;
    public long maxDelayNanos;
    public long currentDelayNanos;
    public double multiplier;
    public double jitter;
    public final long nextDelayNanos() {
        long current = currentDelayNanos;
        currentDelayNanos = Math.min((long) (multiplier * (double) current), maxDelayNanos);
        double spread = jitter;
        double low = -spread * (double) current;
        double high = spread * (double) current;
        NetSupport.checkArgument(high >= low);
        // Example: current 1000 and jitter 0.2 give a result from 800 to 1200.
        return (long) (random.nextDouble() * (high - low) + low) + current;
    }

}
