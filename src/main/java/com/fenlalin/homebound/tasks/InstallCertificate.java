package com.fenlalin.homebound.tasks;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.Utilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.strongswan.android.logic.TrustedCertificateManager;

/*
 * This class used for import certificate
 * "storeCertificate" => this method used for installing certificate
 * "parseCertificate" => this method is used for parsing certification to
 * 	certification factory
 * "importCertificate" => this method used for initializing
 * 	importCertificate if any issue display in toast
 */
public class InstallCertificate {

	public X509Certificate parseCertificate(Uri uri, Context context) {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");

			try (InputStream is = context.getContentResolver().openInputStream(uri)) {
				return (X509Certificate) factory.generateCertificate(is);
			}
		} catch (CertificateException ex) {
			ex.printStackTrace();
			Utilities.logErrors("parseCertificate CertificateException : " +ex.getLocalizedMessage() );
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			Utilities.logErrors("parseCertificate FileNotFoundException : " +ex.getLocalizedMessage() );
		} catch (IOException ex) {
			ex.printStackTrace();
			Utilities.logErrors("parseCertificate IOException : " +ex.getLocalizedMessage() );
		}
		return null;
	}

	/**
	 * Imports certificate to Keystore
	 */
	public boolean storeCertificate(X509Certificate cert) {
		try {
			KeyStore store = KeyStore.getInstance("LocalCertificateStore");
			store.load(null, null);
			store.setCertificateEntry(null, cert);
			TrustedCertificateManager.getInstance().reset();
			return true;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return false;
	}


	/***
	 * Imports the certificate at the given uri, showing a toast on failure
	 * @param uri - certificate
	 */
	public void importCertificate(Uri uri,Context context) {

		Utilities.logI("parseCertificate : " + uri);
		X509Certificate cert = parseCertificate(uri,context);
		if (cert == null) {
			Toast.makeText(context,
					R.string.cert_import_failed,
					Toast.LENGTH_LONG).show();
			Utilities.logErrors(context.getResources().getString(R.string.cert_import_failed));
			return;
		}
		if (!storeCertificate(cert)) {
			Utilities.logErrors(context.getResources().getString(R.string.cert_import_failed));
			Toast.makeText(context,
					R.string.cert_import_failed,
					Toast.LENGTH_LONG).show();
		} else {
			Utilities.logI(context.getResources().getString(R.string.cert_imported_successfully));
		}
	}
}
