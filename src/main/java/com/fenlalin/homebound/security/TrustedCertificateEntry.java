package com.fenlalin.homebound.security;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * A trusted certificate and its alias, with the certificate's subject split into the two lines
 * that TrustedCertificateAdapter shows: the common name (or the organization when there is none)
 * and below it the organization or organizational unit.
 */
public class TrustedCertificateEntry {
	private final String mAlias;
	private final X509Certificate mCert;
	private String mSubjectPrimary;
	private String mSubjectSecondary = "";

	public TrustedCertificateEntry(String alias, X509Certificate cert) {
		mAlias = alias;
		mCert = cert;

		String subject = cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
		Map<String, String> attributes = parseRFC2253(subject);
		String cn = attributes.get("CN"), o = attributes.get("O"), ou = attributes.get("OU");
		if (cn != null) {
			mSubjectPrimary = cn;
			mSubjectSecondary = o != null ? o : (ou != null ? ou : "");
		} else if (o != null) {
			mSubjectPrimary = o;
			mSubjectSecondary = ou != null ? ou : "";
		} else {
			mSubjectPrimary = subject;
		}
	}

	public String getSubjectPrimary() {
		return mSubjectPrimary;
	}

	public String getSubjectSecondary() {
		return mSubjectSecondary;
	}

	/**
	 * Splits an RFC 2253 name into its attributes (the first, most specific, value of each type)
	 */
	private static Map<String, String> parseRFC2253(String name) {
		Map<String, String> attributes = new HashMap<String, String>();
		StringBuilder part = new StringBuilder();
		boolean escaped = false;
		for (int i = 0; i <= name.length(); i++) {
			char c = i < name.length() ? name.charAt(i) : ',';
			if (escaped) {
				part.append(c);
				escaped = false;
			} else if (c == '\\') {
				escaped = true;
			} else if (c == ',' || c == '+') {
				int eq = part.indexOf("=");
				if (eq > 0 && !attributes.containsKey(part.substring(0, eq).trim())) {
					attributes.put(part.substring(0, eq).trim(), part.substring(eq + 1));
				}
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		return attributes;
	}
}
