package xzr.La.systemtoolbox.security;

public class SignatureConstants {
    // A hooking framework's entry class: when it loads, the app is being tampered with.
    public static String getTamperClassName() {
        return "de.robv.android.xposed.XposedBridge";
    }

    public static String getCertificateType() {
        return "X.509";
    }

    public static String getDigestAlgorithm() {
        return "SHA1";
    }
}
