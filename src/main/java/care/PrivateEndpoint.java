/*
 * Lets HTTPS connections go only to one fixed base address, and pins the server's certificate for
 * them. secure is the entry point. It rejects any other base or any non-HTTPS connection. It then
 * builds, on first use, a socket factory whose trust manager accepts just the pinned certificate,
 * and caches it in a static field so later calls reuse the same SSLContext. The method is
 * synchronized on the class, so concurrent first calls cannot build two factories.
 */
package care;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Fixed private server, reached only through a pinned self-signed certificate. */
final class PrivateEndpoint {
    static final String ADDRESS = "https://203.0.113.10";
    static final String VERSION = "1.9.1";
    private static final String PIN = "c7aa841d7511a25f45d5ce801c9b54271861bcbdc48674af9f1bfa6c91ed2d45";
    static final boolean INTERNAL = true;
    static final boolean VENUE = false;
    static final boolean LOCAL = false;
    /**
     * Null until secure first builds a factory. It is read and written only under the class lock.
     */
    private static SSLSocketFactory factory;

    /**
     * apiBase must equal ADDRESS exactly as a string, so even the same address with a trailing
     * slash is refused with an IOException.
     */
    static synchronized void secure(HttpURLConnection connection, String apiBase) throws Exception {
        if (!ADDRESS.equals(apiBase) || !(connection instanceof HttpsURLConnection)) {
            throw new IOException("此内测版只连接指定的家庭服务");
        }
        SSLSocketFactory next = factory;
        if (next == null) {
            X509TrustManager trust = new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                public void checkClientTrusted(X509Certificate[] chain, String type)
                        throws CertificateException { throw new CertificateException("Client authentication not supported"); }
                public void checkServerTrusted(X509Certificate[] chain, String type)
                        throws CertificateException {
                    // Exactly one certificate is required, so a server that also sends an
                    // intermediate or root certificate fails here.
                    if (chain == null || chain.length != 1) {
                        throw new CertificateException("Unexpected chain");
                    }
                    X509Certificate certificate = chain[0];
                    try {
                        byte[] actual = MessageDigest.getInstance("SHA-256")
                                .digest(certificate.getEncoded());
                        // The pin is the SHA-256 of the whole certificate, written as hex.
                        byte[] pinned = new byte[32];
                        // Each byte comes from two hex characters: i = 0 parses characters 0–1 and
                        // i = 31 parses characters 62–63, so the 64-character pin fills all 32
                        // bytes.
                        for (int i = 0; i < pinned.length; i++) {
                            pinned[i] = (byte) Integer.parseInt(
                                    PIN.substring(2 * i, 2 * i + 2), 16);
                        }
                        // isEqual does not return early at the first differing byte.
                        if (!MessageDigest.isEqual(actual, pinned)) {
                            throw new CertificateException("Pin mismatch");
                        }
                        certificate.checkValidity();
                        // Verifying with the certificate's own public key shows it signed itself.
                        certificate.verify(certificate.getPublicKey());
                        // Only a self-signed end-entity certificate for TLS server use is accepted.
                        if (certificate.getBasicConstraints() != -1
                                || certificate.getExtendedKeyUsage() == null
                                || !certificate.getExtendedKeyUsage()
                                        .contains("1.3.6.1.5.5.7.3.1")) {
                            throw new CertificateException("Unexpected certificate use");
                        }
                    } catch (GeneralSecurityException failure) {
                        // CertificateException is a GeneralSecurityException, so the pin and usage
                        // failures thrown above also land here and are rethrown wrapped, with the
                        // first exception as cause.
                        throw new CertificateException(
                                "Private server certificate check failed", failure);
                    }
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered, and the pinning
            // trust manager alone decides server trust.
            context.init(null, new TrustManager[] { trust }, new SecureRandom());
            // Cached only after init succeeds, so a failure leaves the field null and the next
            // call tries again.
            factory = next = context.getSocketFactory();
        }
        ((HttpsURLConnection) connection).setSSLSocketFactory(next);
    }
}
