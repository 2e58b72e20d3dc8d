/*
 * Feeds hand-built VpnProfile, TrustedCertificateEntry and SelectedApplicationEntry objects into
 * the list adapters. It checks the item order and the text of the rendered rows. Rows are read
 * through text(), which returns "(hidden)" for any TextView that is not VISIBLE. That way one
 * assertion covers both what a line says and whether it shows.
 */
package com.fenlalin.homebound.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnType;
import com.fenlalin.homebound.security.TrustedCertificateEntry;

import org.junit.Test;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J28: the list adapters. */
public class ListAdaptersTest extends AppTestBase {
    /**
     * Gateway, username and certificate alias are prefixed copies of the name, so a row's text
     * shows which profile it was bound to. For example, "beta" gives gw-beta, user-beta and
     * cert-beta.
     */
    static VpnProfile profile(String name, VpnType type) {
        VpnProfile p = new VpnProfile();
        p.setName(name);
        p.setGateway("gw-" + name);
        p.setUsername("user-" + name);
        p.setUserCertificateAlias("cert-" + name);
        p.setVpnType(type);
        return p;
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // INVISIBLE and GONE both map to "(hidden)", so the test cannot tell them apart.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void profilesSortedByNameWithTheirLabels() {
        // The profiles are given out of order and in mixed case. The expected order alpha, beta,
        // Gamma means the adapter sorts when it is built and ignores case. Plain String order
        // would put Gamma first, because "G" sorts before "a".
        List<VpnProfile> profiles = new ArrayList<>(Arrays.asList(profile("beta", VpnType.IKEV2_EAP),
                profile("Gamma", VpnType.IKEV2_EAP), profile("alpha", VpnType.IKEV2_CERT)));
        FrameLayout parent = new FrameLayout(app);
        VpnProfileAdapter adapter = new VpnProfileAdapter(app, R.layout.profile_list_item, profiles);
        assertEquals("alpha", adapter.getItem(0).getName());
        assertEquals("beta", adapter.getItem(1).getName());
        assertEquals("Gamma", adapter.getItem(2).getName());

        // Row 0 is alpha, the IKEV2_CERT profile. The test expects gateway and certificate lines
        // and a hidden username line.
        View cert = adapter.getView(0, null, parent);
        assertEquals("alpha", text(cert, R.id.profile_item_name));
        assertEquals("Gateway: gw-alpha", text(cert, R.id.profile_item_gateway));
        assertEquals("(hidden)", text(cert, R.id.profile_item_username));
        assertEquals("Certificate: cert-alpha", text(cert, R.id.profile_item_certificate));
        // the row just rendered for the certificate profile is recycled
        View userPass = adapter.getView(1, cert, parent);
        // Rebinding the alpha row for the IKEV2_EAP profile beta is expected to show the username
        // line again. It should also hide the certificate line that alpha left visible.
        assertEquals("Username: user-beta", text(userPass, R.id.profile_item_username));
        assertEquals("(hidden)", text(userPass, R.id.profile_item_certificate));
        // The test relies on profiles.get(0) being the same object as adapter item 0, alpha, which
        // holds only if the adapter sorted this very list. It also expects a local id to show on
        // the username line, even for the certificate profile whose line was hidden above.
        profiles.get(0).setLocalId("phone@home");
        assertEquals("Identity: phone@home", text(adapter.getView(0, null, parent), R.id.profile_item_username));
    }

    @Test
    public void certificateSubjectLines() throws Exception {
        // Reads the PEM certificate from the app's assets. The two expected subject strings are
        // tied to that asset, so replacing it means changing them.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(app.getAssets().open("common_vpn_root_certificate.pem"));
        FrameLayout parent = new FrameLayout(app);
        TrustedCertificateAdapter adapter = new TrustedCertificateAdapter(app);
        adapter.setData(Collections.singletonList(new TrustedCertificateEntry("root", cert)));
        View row = adapter.getView(0, null, parent);
        assertEquals("Homebound Stand-in Root CA", text(row, R.id.subject_primary));
        assertEquals("Homebound stand-in", text(row, R.id.subject_secondary));
    }

    @Test
    public void applicationsOrderedByLabelAsTheLocaleSorts() {
        List<SelectedApplicationEntry> entries = new ArrayList<>();
        // Labels are set as nonLocalizedLabel, so each label comes straight from these strings,
        // and toString is expected to print it. The expected order alpha, Beta, Zeta ignores case;
        // plain String order would give Beta, Zeta, alpha.
        for (String label : new String[] {"Zeta", "alpha", "Beta"}) {
            ApplicationInfo info = new ApplicationInfo();
            info.packageName = "app." + label;
            info.nonLocalizedLabel = label;
            entries.add(new SelectedApplicationEntry(app.getPackageManager(), info));
        }
        Collections.sort(entries);
        assertEquals("[alpha, Beta, Zeta]", entries.toString());
    }
}
