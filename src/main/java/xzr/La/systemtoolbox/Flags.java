/*
 * Global mutable switches; enforceSignature decides whether SignatureHelper acts on a fingerprint
 * mismatch.
 */
package xzr.La.systemtoolbox;

public class Flags {
    public static boolean isDebugging = false;
    public static boolean isEnabled = true;
    public static boolean enforceSignature = true;
}
