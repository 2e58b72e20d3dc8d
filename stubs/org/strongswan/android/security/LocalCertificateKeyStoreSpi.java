/*
 * Stand-in for the local certificate KeyStore of the strongSwan Android VPN library (not
 * available from any registry). Certificates are kept as DER files, one per alias, in the app's
 * private storage (files/certificates). Only certificate entries are supported.
 */
package org.strongswan.android.security;

import org.strongswan.android.logic.StrongSwanApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {
	private File mDirectory;

	@Override
	public void engineLoad(InputStream stream, char[] password) {
		mDirectory = new File(StrongSwanApplication.getContext().getFilesDir(), "certificates");
		mDirectory.mkdirs();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		try {
			byte[] encoded = cert.getEncoded();
			if (alias == null) {
				/* the alias is the SHA-1 hash of the encoded certificate */
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-1").digest(encoded)) {
					hex.append(String.format("%02x", b));
				}
				alias = "local:" + hex;
			}
			OutputStream out = new FileOutputStream(new File(mDirectory, alias));
			try {
				out.write(encoded);
			} finally {
				out.close();
			}
		} catch (CertificateException | NoSuchAlgorithmException | IOException e) {
			throw new KeyStoreException(e);
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		File file = new File(mDirectory, alias);
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				return CertificateFactory.getInstance("X.509").generateCertificate(in);
			} finally {
				in.close();
			}
		} catch (CertificateException | IOException e) {
			return null;
		}
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(Arrays.asList(mDirectory.list()));
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return new File(mDirectory, alias).isFile();
	}

	@Override
	public void engineDeleteEntry(String alias) {
		new File(mDirectory, alias).delete();
	}

	@Override
	public int engineSize() {
		return mDirectory.list().length;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return engineContainsAlias(alias);
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return false;
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		return null;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	/**
	 * Always null in this stub, even for a stored certificate, unlike strongSwan, whose store
	 * looks up the alias of a stored X.509 certificate.
	 */
	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException();
	}
}
