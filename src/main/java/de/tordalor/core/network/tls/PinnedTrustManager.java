package de.tordalor.core.network.tls;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.X509TrustManager;

/**
 * TrustManager that trusts exactly one certificate, identified by its SHA-256 fingerprint.
 *
 * It is only used to check the master: checkClientTrusted always fails, checkServerTrusted only lets
 * the connection through if the chain[0] fingerprint matches the pinned one (otherwise
 * CertificateException -> handshake error).
 *
 * The pin lives in the wrapper's config (masterFingerprint). While no pin is set, the presented
 * certificate is accepted and its fingerprint is handed to the first-use callback.
 */
public class PinnedTrustManager implements X509TrustManager {

    /** Pinned fingerprint of the trusted cert; null/empty means "no pin set yet". */
    private final Supplier<String> pinned;
    /** Callback when there is no pin set yet; receives the fingerprint that was found. */
    private final Consumer<String> onFirstUse;

    public PinnedTrustManager(Supplier<String> pinned, Consumer<String> onFirstUse) {
        this.pinned = pinned;
        this.onFirstUse = onFirstUse;
    }

    /** SHA-256 fingerprint of a certificate in the form "AB:CD:EF:…" (uppercase). */
    public static String fingerprint(X509Certificate cert) throws CertificateEncodingException {
        try {
            // Hashes the DER encoding, so the same certificate always gives the same fingerprint,
            // e.g. 32 digest bytes become 32 hex pairs joined by 31 colons.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
            return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only marks an impossible state.
            throw new IllegalStateException(e);
        }
    }

    /** Normalize a fingerprint for comparison (strip separators, uppercase). */
    public static String normalize(String fingerprint) {
        // Lets a pin written in lowercase, with spaces or without colons still match: "ab:cd ef"
        // becomes "ABCDEF". Null becomes "", which counts as no pin.
        return fingerprint == null ? "" : fingerprint.replaceAll("[:\\s]", "").toUpperCase(Locale.ROOT);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0)
            throw new CertificateException("The master sent no certificate");
        // Only the leaf certificate is pinned; the rest of the chain and its issuers are never
        // checked.
        String presented = fingerprint(chain[0]);
        String expected = normalize(pinned.get());
        // The pin is read on every handshake, so a pin stored by onFirstUse applies to the next
        // connection.
        if (expected.isEmpty()) {
            // no pin set yet -> accept and hand the fingerprint onward
            onFirstUse.accept(presented);
            return;
        }
        // Both sides are normalized, because fingerprint() returns the colon form and the stored
        // pin may be written differently.
        if (!expected.equals(normalize(presented)))
            throw new CertificateException("The master's certificate " + presented + " is not the trusted one ("
                    + pinned.get() + "). If the master got a new certificate, update masterFingerprint in the wrapper's config/wrapper.json; otherwise someone may be intercepting the connection.");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Only used to check the master");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty list, because trust comes from the pin and not from any issuer.
        return new X509Certificate[0];
    }
}
