/*
 * Link span that keeps URLSpan's link styling and click behaviour but draws the text without an
 * underline.
 */
package com.fenlalin.homebound.ui.texts;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan {
    public URLSpanNoUnderline(String url) { super(url); }
    @Override public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Runs after super so that this setting overrides the underline set by super.
        ds.setUnderlineText(false);
    }
}
