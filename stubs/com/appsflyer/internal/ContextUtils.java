package com.appsflyer.internal;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the attribution SDK's context helper: the SHA-256 fingerprint of a package's
 * signing certificate.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /** The fingerprint as upper-case hex pairs joined by ':'. */
    @SuppressWarnings("deprecation")
    public static String getSignatureFingerprint(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException, CertificateException, NoSuchAlgorithmException {
        PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X509")
                .generateCertificate(new ByteArrayInputStream(info.signatures[0].toByteArray()));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
