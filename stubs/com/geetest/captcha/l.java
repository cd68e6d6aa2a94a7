// Stand-in for GeeTest captcha's R8-named error callback (com.geetest.captcha.l), an SDK that no registry serves.
package com.geetest.captcha;

/** Receives a captcha failure, as the SDK's JSON error text. */
public interface l {
  void onFailure(String error);
}
