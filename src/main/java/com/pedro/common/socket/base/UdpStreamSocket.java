/*
 * Declares coroutine-style UDP operations a subclass supplies: one read and one byte-array write.
 */
package com.pedro.common.socket.base;

import java.io.IOException;

import kotlin.coroutines.Continuation;

public abstract class UdpStreamSocket extends StreamSocket {
  public abstract Object read(Continuation continuation) throws IOException;

  public abstract Object write(byte[] bytes,
      Continuation continuation);
}
