/*
 * Builds the TLS pieces that Httpx.installSslGag plugs into the shared OkHttp client: an SSL
 * socket factory paired with its X509 trust manager, and a hostname verifier, all taken from the
 * platform defaults.
 */
package com.calravel.commons.connection.http;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;


import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.Pair;

public final class Httpxs {
    /** Provides platform default secured properties */
    final static class unsecured {
        /**
         * OkHttp needs the socket factory and its trust manager together, so both are returned as
         * a pair; no key managers are given, so no client certificate is offered.
         */
        static Pair<SSLSocketFactory, X509TrustManager> socketFactory() throws KeyManagementException, NoSuchAlgorithmException {
            var sslContext = SSLContext.getInstance("SSL");

            var tm = naiveTrustManager();

            sslContext.init(null, new TrustManager[] { tm }, new SecureRandom());

            return new Pair<>(sslContext.getSocketFactory(), tm);
        }

        static HostnameVerifier naiveHostnameVerifier() {
            return HttpsURLConnection.getDefaultHostnameVerifier();
        }

        private static X509TrustManager naiveTrustManager() {
            try {
                // Initialising with a null KeyStore loads the platform's default trusted
                // certificates; the first X509 manager found is returned, and a missing one or a
                // setup failure becomes IllegalStateException.
                var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }
    }

}
