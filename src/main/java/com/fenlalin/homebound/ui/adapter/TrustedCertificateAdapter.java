/*
 * Shows TrustedCertificateEntry objects in a list. Each row is inflated from the trusted
 * certificates item layout and shows the entry's primary and secondary subject text, and callers
 * replace the whole contents through setData.
 */
package com.fenlalin.homebound.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.security.TrustedCertificateEntry;

import java.util.List;

/**
 * Simple wrapper around ArrayAdapter holding TrustedCertificateEntries
 */
public class TrustedCertificateAdapter extends ArrayAdapter<TrustedCertificateEntry> {

    /**
     * Constructor for ArrayAdapter
     */
    public TrustedCertificateAdapter(Context context) {
        super(context, R.layout.trusted_certificates_item);
    }

    /**
     * Sets the internal list of prepared TrustedCertificateEntries
     */
    public void setData(List<TrustedCertificateEntry> data) {
        // Clearing first makes setData a full replace, and a null list leaves the adapter empty.
        // ArrayAdapter's clear and addAll notify observers by default.
        this.clear();
        if (data != null) {
            this.addAll(data);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one. Inflation passes the parent for layout
        // params but false, so the list attaches the row itself.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            convertView = inflater.inflate(R.layout.trusted_certificates_item, parent, false);
        }
        TrustedCertificateEntry entry = this.getItem(position);
        TextView primary = convertView.findViewById(R.id.subject_primary);
        primary.setText(entry.getSubjectPrimary());
        TextView secondary = convertView.findViewById(R.id.subject_secondary);
        secondary.setText(entry.getSubjectSecondary());
        return convertView;
    }

}
