/*
 * Checks a trust manager that pins one server certificate by its fingerprint. With no stored pin,
 * it accepts the first certificate it sees and hands that fingerprint to a callback. Once a pin is
 * supplied, it accepts only a chain whose leaf matches. Each test makes fresh EC certificates by
 * running the JDK's keytool into a temporary PKCS#12 store.
 */
package de.tordalor.core.network.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PinnedTrustManagerTest {

    static X509Certificate certificate(Path folder, String name) throws Exception {
        Path store = folder.resolve(name + ".p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name, "-keystore", store.toString(), "-storepass", "changeit")
            .redirectErrorStream(true).start();
        // Reading the merged output before waitFor keeps keytool from blocking on a full output
        // pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
        return (X509Certificate) keyStore.getCertificate(name);
    }

    @Test
    void onlyThePinnedCertificatePasses(@TempDir Path folder) throws Exception {
        X509Certificate master = certificate(folder, "master"), other = certificate(folder, "other");
        X509Certificate[] chain = {master};
        List<String> firstUse = new ArrayList<>();

        // A supplier that returns null means nothing is pinned yet, so this first check records
        // the leaf's fingerprint through firstUse.
        new PinnedTrustManager(() -> null, firstUse::add).checkServerTrusted(chain, "EC");
        assertEquals(List.of(PinnedTrustManager.fingerprint(master)), firstUse);

        // Colons become spaces and letters become lower case, so the pin comparison must ignore
        // separators and letter case for the next check to pass.
        String otherSpelling = PinnedTrustManager.fingerprint(master).replace(":", " ").toLowerCase();
        PinnedTrustManager pinned = new PinnedTrustManager(() -> otherSpelling, firstUse::add);
        pinned.checkServerTrusted(chain, "EC");
        assertThrows(CertificateException.class, () -> pinned.checkServerTrusted(new X509Certificate[]{other}, "EC"));
        assertThrows(CertificateException.class, () -> pinned.checkServerTrusted(new X509Certificate[0], "EC"));
        assertThrows(CertificateException.class, () -> pinned.checkClientTrusted(chain, "EC"));
        // Only the first-use check recorded a fingerprint; the checks against a supplied pin, even
        // a matching one, added nothing.
        assertEquals(1, firstUse.size());
    }
}
