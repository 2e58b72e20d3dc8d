/*
 * Declares a callback that receives the finished OTP as a string.
 */
package com.fenlalin.homebound.ui.otpview;

public interface OnOtpCompletionListener {
  void onOtpCompleted(String otp);
}
