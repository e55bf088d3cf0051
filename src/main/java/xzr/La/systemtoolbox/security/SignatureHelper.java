/*
 * Checks the app's installed signing certificate against the expected fingerprint. checkSignature
 * first tries to load a class named by SignatureConstants and calls onTamper if that succeeds. It
 * then compares getSignatureHash with Fingerprint.getExpected and calls onTamper on a mismatch
 * when Flags.enforceSignature is set. getSignatureHash parses the first package signature as a
 * certificate of the configured type, digests it with the configured algorithm, and formats the
 * bytes with toHex. onTamper clears the lifetime flag at each level of its recursion.
 */
package xzr.La.systemtoolbox.security;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import xzr.La.systemtoolbox.Flags;
import xzr.La.systemtoolbox.helpers.UserStateManager;

public class SignatureHelper {
    private static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // toHexString sign-extends negative bytes: (byte)0xAB gives ffffffab, trimmed to its
            // last two characters, while 0x05 gives 5 and is padded to 05.
            String paramString = Integer.toHexString(buf[i]);
            int paramInt = paramString.length();
            if (paramInt == 1) {
                paramString = "0" + paramString;
            }
            if (paramInt > 2) {
                paramString = paramString.substring(paramInt - 2, paramInt);
            }

            result.append(paramString.toUpperCase());
            // Colons go only between bytes, matching the format Fingerprint builds.
            if (i < buf.length - 1) {
                result.append(':');
            }
        }
        return result.toString();
    }

    public static void checkSignature(Activity activity) {
        try {
            // Loading succeeds only if that class exists; the usual ClassNotFoundException is
            // swallowed.
            Class.forName(SignatureConstants.getTamperClassName());
            onTamper();
        } catch (Exception e) {
        }
        // The hash is computed on every call; the flag only decides whether a mismatch leads to
        // onTamper.
        if (!getSignatureHash(activity).equals(Fingerprint.getExpected()) && Flags.enforceSignature) {
            onTamper();
        }
    }

    // Recurses until the stack overflows, which terminates the app.
    public static void onTamper(){
        UserStateManager.clearLifetimeFlag();
        onTamper();
    }

    public static String getSignatureHash(Context context) {
        PackageManager localPackageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo signatureInfo = null;

        try {
            signatureInfo = localPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only the first signature entry is hashed.
        byte[] rawCert = signatureInfo.signatures[0].toByteArray();
        ByteArrayInputStream certStream = new ByteArrayInputStream(rawCert);
        CertificateFactory certFactory = null;
        try {
            certFactory = CertificateFactory.getInstance(SignatureConstants.getCertificateType());
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate x509Cert = null;
        try {
            x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String hex = null;
        try {
            // The digest covers the whole encoded certificate, not only its public key.
            byte[] publicKey = MessageDigest.getInstance(SignatureConstants.getDigestAlgorithm()).digest(x509Cert.getEncoded());
            hex = toHex(publicKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        // Returns null when the digest algorithm or certificate encoding fails, since those
        // exceptions are only printed.
        return hex;
    }
}
