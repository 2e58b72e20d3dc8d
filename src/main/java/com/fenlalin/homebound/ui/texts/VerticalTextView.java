/*
 * TextViewCustom that draws its text turned sideways, running bottom to top along a vertical line.
 * onMeasure swaps the width and height specs, so the text is measured as if it were laid out
 * horizontally, and then swaps the result. onDraw draws the string along a vertical path in place
 * of TextView's normal text drawing. Outside edit mode it reads customFont again after the parent
 * constructor has already applied it.
 */
package com.fenlalin.homebound.ui.texts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.Utilities;

public class VerticalTextView extends TextViewCustom {
    public VerticalTextView(Context context) {
        super(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            applyAttributes(context, attrs);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            applyAttributes(context, attrs);
    }

    /**
     * Repeats the parent's font lookup. Because of the cache, this second pass finds the typeface
     * already loaded.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        int indexCount = a.getIndexCount();
        for(int i = 0; i < indexCount; ++i) {
            int attr = a.getIndex(i);
            switch(attr) {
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


    @Override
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
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Giving the height spec as the width lets the text's length be measured against the
        // available height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec); // inversed
        // Swaps the measured values: text measured as 300 wide by 40 tall becomes a view 40 wide
        // by 300 tall.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Only the default colour is used, so colours set for states such as pressed or disabled
        // are not shown.
        int currentTextColor = this.getTextColors().getDefaultColor();

        int bottomPadding = this.getPaddingBottom();
        int topPadding = this.getPaddingTop();
        int width = this.getWidth();
        int height = this.getHeight();
        TextPaint textPaint = this.getPaint();
        textPaint.setColor(currentTextColor);

        // The line sits at 9/11 of the width. For a width of 44 that is x = 36. The text's glyphs
        // extend to the left of this upward line.
        float xCoord = width * 9f / 11;

        Path path = new Path();
        // The path starts at height minus both paddings and goes up to y = top padding. With a
        // height of 200 and 10 for each padding, it runs from y 180 up to y 10, so the text reads
        // bottom to top.
        path.moveTo(xCoord, height - bottomPadding - topPadding);
        path.lineTo(xCoord, topPadding);

        // Offsets of 0 start the text at the bottom of the path, with the baseline on the line.
        // TextView's own onDraw is not called, so this path text is the only thing the method
        // draws.
        c.drawTextOnPath(this.getText().toString(), path, 0, 0, textPaint);
    }
}
