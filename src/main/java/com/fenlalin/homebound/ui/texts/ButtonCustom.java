/*
 * Button that reads the customFont attribute of the CustomTextView styleable and sets the matching
 * typeface, loaded from the app assets under fonts/. Typefaces are kept in the shared
 * Utilities.sTypeFaces map keyed by asset path, so a path already in the map is reused rather than
 * loaded again. The single-argument constructor has no attribute set and so applies no font.
 */
package com.fenlalin.homebound.ui.texts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.Utilities;

public class ButtonCustom extends Button {
    public ButtonCustom(Context context) {
        super(context);
    }

    public ButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public ButtonCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        int indexCount = a.getIndexCount();
        for(int i = 0; i < indexCount; ++i) {
            int attr = a.getIndex(i);
            switch(attr) {
                // customFont holds a font file name under assets/fonts/.
                case R.styleable.CustomTextView_customFont:
                try{
                    // For an attribute value of x.ttf the asset path becomes fonts/x.ttf.
                    Typeface customFont = getTypeFace(context, "fonts/" + a.getString(attr));
                    setTypeface(customFont);
                }catch(RuntimeException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        // Recycle only after the loop, because every a.getString call reads from this TypedArray.
        a.recycle();
    }


    /**
     * On a cache miss the Typeface is created from this view's own assets and stored under path,
     * so later widgets that ask for the same path get the same object.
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
