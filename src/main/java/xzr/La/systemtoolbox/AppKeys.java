/*
 * Ten getters, a plain group and a secret group of four parts and a tail each, all return the one
 * PLACEHOLDER constant, so every part has the same text and length.
 */
package xzr.La.systemtoolbox;

// Placeholders, no real credential: each part is long enough for the pieces ToolboxApplication cuts.
public class AppKeys {
    static final String PLACEHOLDER = "placeholder-key-part-0000000000";

    /**
     * These are instance methods, so callers need an AppKeys object even though it keeps no state.
     */
    public String getPart0() { return PLACEHOLDER; }
    public String getPart1() { return PLACEHOLDER; }
    public String getPart2() { return PLACEHOLDER; }
    public String getPart3() { return PLACEHOLDER; }
    public String getTail() { return PLACEHOLDER; }
    public String getSecretPart0() { return PLACEHOLDER; }
    public String getSecretPart1() { return PLACEHOLDER; }
    public String getSecretPart2() { return PLACEHOLDER; }
    public String getSecretPart3() { return PLACEHOLDER; }
    public String getSecretTail() { return PLACEHOLDER; }
}
