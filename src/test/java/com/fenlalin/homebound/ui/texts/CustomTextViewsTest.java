/*
 * Inflates three layouts in a running MainActivity and walks each view tree. Every view whose
 * class is in TextViewCustom's package must use the DejaVuSans typeface cached in
 * Utilities.sTypeFaces. The simple class names met are gathered in the sorted set seen. The final
 * assertion therefore proves that the three layouts together cover exactly those seven classes. A
 * second test checks that URLSpanNoUnderline keeps the link colour and turns the underline off.
 */
package com.fenlalin.homebound.ui.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.utils.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Set;
import java.util.TreeSet;

/** J26: the custom text views of the layouts take their font from assets/fonts; links drop the underline. */
public class CustomTextViewsTest extends AppTestBase {
    private final Set<String> seen = new TreeSet<>();

    private void checkFonts(View view) {
        // Matching by package rather than by type catches every class of that package, including
        // ones not derived from TextViewCustom. The cast below then requires each of them to be a
        // TextView.
        if (view.getClass().getPackage().getName().equals(TextViewCustom.class.getPackage().getName())) {
            Typeface font = Utilities.sTypeFaces.get("fonts/DejaVuSans.ttf");
            assertNotNull(font);
            // assertSame compares references, so the view must hold the very Typeface object in
            // the cache, not just an equal font. The class name serves as the failure message.
            assertSame(view.getClass().getSimpleName(), font, ((TextView) view).getTypeface());
            seen.add(view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            // Recurses depth-first into every ViewGroup, whether or not the group itself matched.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) checkFonts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void layoutsApplyTheAssetFont() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int layout : new int[]{R.layout.fragment_customer_support, R.layout.fragment_signin_validate_type,
                R.layout.fragment_mobileotptwofactorauth}) {
            checkFonts(inflater.inflate(layout, null));
        }
        // A TreeSet keeps names in String order without duplicates, so the expected text does not
        // depend on the order views were met.
        assertEquals("[ButtonCustom, EditTextCustom, EditTextCustomNoReturnKey, PrefixEditText, "
                + "RadioButtonCustom, TextViewCustom, VerticalTextView]", seen.toString());
    }

    @Test
    public void urlSpanKeepsLinkColourWithoutUnderline() {
        TextPaint paint = new TextPaint();
        paint.linkColor = Color.BLUE;
        // The paint starts with linkColor BLUE. The test expects the drawn colour to become that
        // link colour and the underline flag to be off.
        new URLSpanNoUnderline("https://example.com").updateDrawState(paint);
        assertFalse(paint.isUnderlineText());
        assertEquals(Color.BLUE, paint.getColor());
    }
}
