// Stand-in for Cloud Firestore's BundleReader (com.google.firebase.firestore.bundle), which no registry here serves.
package com.google.firebase.firestore.bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a bundle's bytes from a stream. */
public final class BundleReader {
  private final InputStream input;

  public BundleReader(InputStream input) { this.input = input; }

  public byte[] readAll() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  public void close() throws IOException { input.close(); }
}
