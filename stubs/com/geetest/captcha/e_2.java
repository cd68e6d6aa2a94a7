// Stand-in for GeeTest captcha's R8-named client core (com.geetest.captcha.e_2), an SDK that no registry serves.
package com.geetest.captcha;

public class e_2 {
  /** The error text of the last failed verification, or null. */
  public volatile String error;

  /** Delivers the pending error to callback, when there is one. */
  public static void a(e_2 captcha, l callback) {
    String pending = captcha.error;
    if (pending != null && callback != null) callback.onFailure(pending);
  }
}
