/*
 * RadioButton that sets the typeface named by customFont, loaded from assets and cached in the
 * shared Utilities.sTypeFaces map. Attributes are applied only outside edit mode, so a
 * layout-editor preview keeps the default typeface and no asset fonts are loaded there. The
 * single-argument constructor applies no font.
 */
package com.fenlalin.homebound.ui.texts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.Utilities;

public class RadioButtonCustom extends RadioButton {
    public RadioButtonCustom(Context context) {
        super(context);
    }

    public RadioButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode is true only when the view is drawn by layout tools, not in the running
        // app.
        if (!isInEditMode())
            applyAttributes(context, attrs);
    }

    public RadioButtonCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
            applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        int indexCount = a.getIndexCount();
        for(int i = 0; i < indexCount; ++i) {
            int attr = a.getIndex(i);
            switch(attr) {
                // A missing font asset is caught and the default typeface is kept.
                case R.styleable.CustomTextView_customFont:
                    try{
                        // Uses the view's own getContext() rather than the constructor's context.
                        // Both are the context the view was built with.
                        Typeface customFont = getTypeFace(getContext(), "fonts/" + a.getString(attr));
                        setTypeface(customFont);
                    }catch(RuntimeException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // Recycled after the loop because every value read in the loop comes from this array.
        a.recycle();
    }

    /**
     * Returns the cached typeface for path, or creates it from this view's assets and stores it so
     * later requests for the same path reuse it.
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
}
