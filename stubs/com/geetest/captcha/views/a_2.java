// Stand-in for GeeTest captcha's R8-named views (com.geetest.captcha.views.a_2), an SDK that no registry serves.
package com.geetest.captcha.views;

public class a_2 {
  /** The captcha web view's script bridge; keeps the last script it was asked to run. */
  public static class b_2 {
    public volatile String lastScript;
  }
}
