/*
 * Declares the coroutine-style stream operations a TCP socket subclass must supply: reads into a
 * buffer, of a given length or up to a line end, writes of slices, whole arrays, single values or
 * text, and an explicit flush. Each takes a Continuation and returns Object, so Kotlin coroutines
 * can suspend on it.
 */
package com.pedro.common.socket.base;

import java.io.EOFException;
import java.io.IOException;

import kotlin.coroutines.Continuation;

public abstract class TcpStreamSocket extends StreamSocket {
  public abstract Object read(byte[] buffer,
      Continuation continuation) throws EOFException;

  public abstract Object read(int length,
      Continuation continuation) throws EOFException;

  public abstract Object readLine(
      Continuation continuation) throws IOException;

  public abstract Object write(byte[] buffer, int offset,
      int length, Continuation continuation);

  public abstract Object write(byte[] buffer,
      Continuation continuation);

  public abstract Object write(int value,
      Continuation continuation);

  public abstract Object write(java.lang.String text,
      Continuation continuation);

  public abstract Object flush(Continuation continuation);
}
