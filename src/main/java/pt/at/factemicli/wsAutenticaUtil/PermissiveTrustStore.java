/*
 * Wraps the JVM's default X509 trust manager and forwards each check to it, turning its checked
 * CertificateException into an unchecked IllegalStateException. The delegate is looked up once per
 * instance, when the field initialiser runs.
 */
package pt.at.factemicli.wsAutenticaUtil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that validates certificates against the platform's default trust store.
 */
public class PermissiveTrustStore implements X509TrustManager {

    /**
     * Built during construction, so a missing default trust manager makes object creation fail
     * rather than a later check.
     */
    private final X509TrustManager defaultTrustManager = loadDefaultTrustManager();
	
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    	try {
    		defaultTrustManager.checkClientTrusted(chain, authType);
    	} catch (CertificateException e) {
    		// These overrides declare no checked exception, so a rejected chain surfaces as
    		// IllegalStateException carrying the original cause.
    		throw new IllegalStateException(e);
    	}
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
    	return defaultTrustManager.getAcceptedIssuers();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    	try {
    		defaultTrustManager.checkServerTrusted(chain, authType);
    	} catch (CertificateException e) {
    		throw new IllegalStateException(e);
    	}
    }

    private static X509TrustManager loadDefaultTrustManager() {
    	try {
    		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    		// A null KeyStore makes the factory use the platform's default trust material.
    		factory.init((KeyStore) null);
    		for (TrustManager manager : factory.getTrustManagers()) {
    			if (manager instanceof X509TrustManager) {
    				return (X509TrustManager) manager;
    			}
    		}
    	} catch (GeneralSecurityException e) {
    		throw new IllegalStateException(e);
    	}
    	// Reached when none of the returned managers is an X509TrustManager.
    	throw new IllegalStateException("X509TrustManager not available");
    }
}
