/*
 * Wraps one installed application's info with its label and icon, both loaded once from the
 * PackageManager at construction, plus a mutable selection flag. Entries sort by label using the
 * default-locale Collator, so a list of them can be shown alphabetically in a picker.
 */
package com.fenlalin.homebound.ui.adapter;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.text.Collator;

public class SelectedApplicationEntry implements Comparable<SelectedApplicationEntry> {

    private final ApplicationInfo mInfo;
    private final Drawable mIcon;
    private final String mName;
    private boolean mSelected;

    public SelectedApplicationEntry(PackageManager pm, ApplicationInfo info) {
        mInfo = info;
        CharSequence name = info.loadLabel(pm);
        // Falls back to the package name when no label comes back, so toString and compareTo
        // always have a non-null string to work with.
        mName = name != null ? name.toString() : info.packageName;
        mIcon = info.loadIcon(pm);
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public ApplicationInfo getInfo() {
        return mInfo;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int compareTo(SelectedApplicationEntry another) {
        Collator collator = Collator.getInstance();
        return collator.compare(this.toString(), another.toString());
    }

}
