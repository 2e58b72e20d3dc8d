/*
 * TextView that sets the typeface named by customFont from assets, cached in Utilities.sTypeFaces.
 * Every constructor runs applyAttributes, the single-argument one included. The constructors pass
 * along defStyleAttr and defStyleRes, so a customFont value that comes from a style, and not only
 * from the layout's own attributes, is also applied.
 */
package com.fenlalin.homebound.ui.texts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.Utilities;

public class TextViewCustom extends TextView {

    public TextViewCustom(Context context) {
        super(context);
        // With a null attribute set, only theme or style values can supply customFont.
        applyAttributes(context, null, 0, 0);
    }

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0, 0);

    }

    public TextViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr, 0);

    }

    /**
     * The four-argument TextView constructor exists only on API 21 and later.
     */
    public TextViewCustom(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Passing defStyle and defStyleRes lets style-provided values appear in the index list
        // below, alongside attributes written directly in the layout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView, defStyle, defStyleRes);
        int indexCount = a.getIndexCount();
        for(int i = 0; i < indexCount; ++i) {
            int attr = a.getIndex(i);
            switch(attr) {
                // If the font asset is missing, the caught RuntimeException leaves the default
                // typeface.
                case R.styleable.CustomTextView_customFont:
                    try{
                        Typeface customFont = getTypeFace(getContext(), "fonts/" + a.getString(attr));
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
     * Cache lookup by asset path. VerticalTextView overrides this method with the same logic.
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
