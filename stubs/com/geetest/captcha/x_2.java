// Stand-in for GeeTest captcha's R8-named web bridge (com.geetest.captcha.x_2), an SDK that no registry serves.
package com.geetest.captcha;

import java.util.ArrayList;
import java.util.List;

public class x_2 {
  private final List<String> messages = new ArrayList<>();

  public synchronized List<String> getMessages() { return new ArrayList<>(messages); }

  /** A message from the captcha page. */
  public static void a(x_2 bridge, String message) {
    synchronized (bridge) { bridge.messages.add(message); }
  }
}
