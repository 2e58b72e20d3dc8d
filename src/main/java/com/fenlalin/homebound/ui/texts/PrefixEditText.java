/*
 * EditText that keeps a fixed prefix string at the start of its text. The prefix comes from the
 * prefixText attribute or from setPrefixText. A TextWatcher puts the prefix back whenever an edit
 * removes or changes it, and onSelectionChanged moves a caret placed at 0 to just after the
 * prefix. Order matters in construction: initAttrs has to set mPrefix before init adds the watcher
 * and writes the prefix as the initial text.
 */
package com.fenlalin.homebound.ui.texts;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.fenlalin.homebound.R;

public class PrefixEditText extends EditTextCustom {
    /**
     * Starts as an empty string, so the single-argument constructor, which reads no attributes,
     * still gives the watcher a non-null prefix of length 0.
     */
    private String mPrefix = "";

    public PrefixEditText(Context context) {
        super(context);
        init(context);
    }

    public PrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init(context);
    }

    public PrefixEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        addTextChangedListener(textWatcher);
        // This setText runs the watcher that was just added. The text now starts with the prefix,
        // so the watcher makes no further change.
        setText(mPrefix);
        setSelection(mPrefix.length());
    }

    private Context mContext;


    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PrefixEditText);
        try {
            // Falls back to the empty_string resource.
            int resid = a.getResourceId(R.styleable.PrefixEditText_prefixText, R.string.empty_string);
            mPrefix = getResources().getString(resid);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Empty text is left alone. A range selection, or a caret anywhere other than 0, returns
        // early and super is not called.
        if(getText().length()!=0) {
            if(!(selStart==selEnd && selStart==0))
                return;

            if(mPrefix!=null) {
                // setSelection calls back into this method with the caret at the prefix length,
                // which is not 0 for a non-empty prefix, so that call returns early and the
                // recursion stops.
                setSelection(mPrefix.length());
                super.onSelectionChanged(selStart, selEnd);
            }
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text shorter than the prefix, for example after the user deletes part of it, is
            // reset to the prefix alone.
            if(getText().length()<mPrefix.length()) {
                setText(mPrefix);
            }else if(getText().length() >= mPrefix.length()) {
                // If the start does not match, the prefix is put in front of the whole current
                // text. With prefix ab, typing x at the front gives xab, which becomes abxab. That
                // setText runs this watcher again, and then the check passes.
                if (!getText().subSequence(0, mPrefix.length()).toString().equals(mPrefix)) {
                    setText(mPrefix + s);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * text is appended only when the current text does not already start with the new prefix.
     */
    public void setPrefixText(String prefix, String text) {
        // Runs the watcher's check right away against the new prefix. Text shorter than the prefix
        // is replaced by the prefix alone.
        this.mPrefix = prefix;
        if(getText().length()<prefix.length()) {
            setText(prefix);
        }else if(getText().length() >= prefix.length()) {
            if (!getText().subSequence(0, prefix.length()).toString().equals(prefix)) {
                setText(prefix + text);
            }
        }
    }

    public String getTextWithoutPrefix(){
        // Splits on single spaces and returns the second piece. For ab 123 this gives 123, and for
        // ab 1 2 it gives 1. Text with no space is returned whole, prefix included.
        if (getText().toString().split(" ").length > 1) {
            return getText().toString().split(" ")[1];
        } else {
            return getText().toString();
        }
    }


}
