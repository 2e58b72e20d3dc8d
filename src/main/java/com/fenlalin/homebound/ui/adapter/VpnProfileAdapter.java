/*
 * Lists VPN profiles sorted case-insensitively by name and builds each row from the given layout
 * resource. Every row shows the name and gateway, then a username or local identity line and a
 * certificate line, depending on the profile's VPN type features. The adapter keeps its own
 * reference to the list it hands to ArrayAdapter and sorts that list in place at construction and
 * on every notifyDataSetChanged, so callers that change the list and then notify see the new
 * order.
 */
package com.fenlalin.homebound.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Simple profile list item adapter
 */
public class VpnProfileAdapter extends ArrayAdapter<VpnProfile> {
    /**
     * Same list object that ArrayAdapter displays, kept so sortItems can reorder it in place.
     */
    private final List<VpnProfile> items;
    private final int resource;

    public VpnProfileAdapter(Context context, int resource, List<VpnProfile> items) {
        super(context, resource, items);
        this.resource = resource;
        this.items = items;
        this.sortItems();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            view = inflater.inflate(this.resource, null);
        }

        VpnProfile item = this.getItem(position);

        TextView tv = view.findViewById(R.id.profile_item_name);
        tv.setText(item.getName());
        tv.setVisibility(View.VISIBLE);

        tv = view.findViewById(R.id.profile_item_gateway);
        String gateway = this.getContext().getString(R.string.profile_gateway_label) + ": " + item.getGateway();
        tv.setText(gateway);

        tv = view.findViewById(R.id.profile_item_username);
        // User/password types show the username. Failing that, certificate types with a local
        // identity show that identity instead, and otherwise the line is hidden. The explicit
        // VISIBLE calls matter because a recycled row may still carry GONE from an earlier
        // profile.
        if (item.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS)) {
            String username = this.getContext().getString(R.string.profile_username_label) + ": " + item.getUsername();
            tv.setText(username);
            tv.setVisibility(View.VISIBLE);
        } else if (item.getVpnType().has(VpnType.VpnTypeFeature.CERTIFICATE) && item.getLocalId() != null) {
            tv.setVisibility(View.VISIBLE);
            String id = this.getContext().getString(R.string.profile_user_select_id_label) + ": " + item.getLocalId();
            tv.setText(id);
        } else {
            tv.setVisibility(View.GONE);
        }

        tv = view.findViewById(R.id.profile_item_certificate);
        if (item.getVpnType().has(VpnType.VpnTypeFeature.CERTIFICATE)) {
            String certificate = this.getContext().getString(R.string.profile_user_certificate_label) + ": " + item.getUserCertificateAlias();
            tv.setText(certificate);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting before the super call means observers redraw from the already reordered list.
        this.sortItems();
        super.notifyDataSetChanged();
    }

    private void sortItems() {
        // sorts the backing list by profile name, ignoring case
        Collections.sort(this.items, new Comparator<VpnProfile>() {
            @Override
            public int compare(VpnProfile lhs, VpnProfile rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
    }

}
