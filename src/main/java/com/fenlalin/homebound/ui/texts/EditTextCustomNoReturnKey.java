/*
 * EditText that sets the customFont typeface from cached assets and changes the editor options it
 * gives the input method. When the input connection is created, it clears
 * IME_FLAG_NO_ENTER_ACTION, which TextView sets for multi-line fields. With the flag cleared, the
 * keyboard's enter key can show the configured IME action instead of a plain return.
 */
package com.fenlalin.homebound.ui.texts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.Utilities;

public class EditTextCustomNoReturnKey extends EditText {
    public EditTextCustomNoReturnKey(Context context) {
        super(context);
    }

    public EditTextCustomNoReturnKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public EditTextCustomNoReturnKey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        int indexCount = a.getIndexCount();
        for(int i = 0; i < indexCount; ++i) {
            int attr = a.getIndex(i);
            switch(attr) {
                // A missing font asset throws RuntimeException, which is caught, and the default
                // typeface stays.
                case R.styleable.CustomTextView_customFont:
                    try{
                        // Goes through the shared Utilities.sTypeFaces cache, so a font used by
                        // several widgets is created from assets once per path.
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
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // super fills editorInfo first, and that includes setting the no-enter flag, so the flag
        // must be cleared after this call or it would stay set.
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        // &= ~ clears only that one bit and keeps the other imeOptions bits. For example, an
        // action value with the flag set becomes just the action value.
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }
}
