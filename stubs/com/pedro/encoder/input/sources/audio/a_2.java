// Stand-in for an R8-named helper of RootEncoder's file sources (com.pedro.encoder.input.sources.audio.a_2),
// whose library is not served: it carries what to do when a file decoder reaches its end.
package com.pedro.encoder.input.sources.audio;

public final class a_2 {
  public final Runnable onFinished;

  public a_2(Runnable onFinished) {
    this.onFinished = onFinished;
  }
}
