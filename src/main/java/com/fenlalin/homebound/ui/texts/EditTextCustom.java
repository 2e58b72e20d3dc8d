/*
 * EditText that sets the customFont typeface from assets through the shared Utilities.sTypeFaces
 * cache and handles the Back key before the input method sees it. On Back it hides the soft
 * keyboard, sends a broadcast with the action DeviceDetails.KeyboardCloseEvent so that registered
 * receivers learn the keyboard was closed, and then clears focus.
 */
package com.fenlalin.homebound.ui.texts;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.Utilities;

public class EditTextCustom extends EditText{
    /**
     * Context from construction, used in onKeyPreIme to get the input method service and to send
     * the broadcast.
     */
    private Context mContext;
    public EditTextCustom(Context context) {
        super(context);
        mContext = context;
    }

    public EditTextCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        applyAttributes(context, attrs);
    }

    public EditTextCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        int indexCount = a.getIndexCount();
        for(int i = 0; i < indexCount; ++i) {
            int attr = a.getIndex(i);
            switch(attr) {
                // A missing font file leaves the default typeface.
                case R.styleable.CustomTextView_customFont:
                    try{
                        Typeface customFont = getTypeFace(context, "fonts/" + a.getString(attr));
                        setTypeface(customFont);
                    }catch(RuntimeException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        a.recycle();
    }

    /**
     * The same lookup as the other custom widgets: a path already in Utilities.sTypeFaces is
     * returned directly, otherwise the font is read from assets and cached.
     */
    public Typeface getTypeFace(Context context, String path) {
        Typeface tf = Utilities.sTypeFaces.get(path);
        if(tf == null) {
            Utilities.logEwithoutLogStore("Font path: "+path);
            tf = Typeface.createFromAsset(getResources().getAssets(), path);
            Utilities.sTypeFaces.put(path, tf);
        }
        return tf;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //Hide the keyboard here
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            try {
                // Any failure in sending the broadcast is swallowed, so the method still goes on
                // to clear focus and consume the key.
                Intent in = new Intent("DeviceDetails.KeyboardCloseEvent");
                mContext.sendBroadcast(in);
            }catch (Exception e) { }
            // Clearing focus after hiding the keyboard leaves the field without a cursor, so the
            // keyboard does not return just because the field still holds focus.
            clearFocus();
            return true;
        }
        return false;
    }
}
