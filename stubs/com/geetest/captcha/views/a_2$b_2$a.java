// Stand-in for GeeTest captcha's R8-named helper (com.geetest.captcha.views.a_2$b_2$a), an SDK that no registry serves.
package com.geetest.captcha.views;

public final class a_2$b_2$a {
  private a_2$b_2$a() {}

  /** Hands a script to the view's bridge. */
  public static void a(a_2.b_2 view, String script) {
    view.lastScript = script;
  }
}
