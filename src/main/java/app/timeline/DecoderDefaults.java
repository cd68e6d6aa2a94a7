/*
 * Holds one shared DecoderProvider constant, which is built with argument 1 when the interface
 * initializes.
 */
package app.timeline;

import providers.DecoderProvider;

/** @noinspection unused*/
public interface DecoderDefaults {
     DecoderProvider defaultExecutor = new DecoderProvider(1);
}
