package com.fenlalin.homebound.ui.otpview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Entry field for the two-factor code (SignInTwoFactorAuthFragment, R.id.otp_view). The fragment
 * uses it as an EditText: setText, getText and text-changed listeners.
 */
public class OtpView extends EditText {

    public OtpView(Context context) {
        super(context);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
