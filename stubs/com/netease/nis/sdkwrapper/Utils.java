// Stand-in for NetEase's protection wrapper (com.netease.nis.sdkwrapper.Utils), an SDK that no registry serves.
package com.netease.nis.sdkwrapper;

/**
 * The wrapper runs method bodies that the protected app keeps out of its own class files. Those
 * bodies are not part of this project, so every call fails, naming the method index asked for.
 */
public final class Utils {
  private Utils() {}

  public static Object rL(Object[] args) {
    Object index = args.length >= 2 ? args[args.length - 2] : null;
    throw new UnsupportedOperationException("protected method " + index + " is not available");
  }
}
