/*
 * Builds the expected certificate fingerprint by adding single-character strings to a list, then
 * joining them in insertion order. SignatureHelper compares the result with equals against toHex
 * output. It must therefore follow that format exactly: uppercase two-character groups joined by
 * colons, with no trailing colon.
 */
package xzr.La.systemtoolbox.security;

import java.util.ArrayList;
import java.util.List;

// Expected fingerprint of the signing certificate, assembled piece by piece.
public class Fingerprint {
    /**
     * The order of the add calls is the order of the characters, so inserting, removing or
     * reordering any entry changes the result and makes every check fail.
     */
    static String getExpected(){
        List<String> expectedFingerprint=new ArrayList<String>();
        expectedFingerprint.add("5");
        expectedFingerprint.add("D");
        expectedFingerprint.add(":");
        expectedFingerprint.add("D");
        expectedFingerprint.add("0");
        expectedFingerprint.add(":");
        expectedFingerprint.add("5");
        expectedFingerprint.add("E");
        expectedFingerprint.add(":");
        expectedFingerprint.add("F");
        expectedFingerprint.add("B");
        expectedFingerprint.add(":");
        expectedFingerprint.add("C");
        expectedFingerprint.add("2");
        expectedFingerprint.add(":");
        expectedFingerprint.add("B");
        expectedFingerprint.add("5");
        expectedFingerprint.add(":");
        expectedFingerprint.add("7");
        expectedFingerprint.add("3");
        expectedFingerprint.add(":");
        expectedFingerprint.add("A");
        expectedFingerprint.add("D");
        expectedFingerprint.add(":");
        expectedFingerprint.add("B");
        expectedFingerprint.add("6");
        expectedFingerprint.add(":");
        expectedFingerprint.add("1");
        expectedFingerprint.add("7");
        expectedFingerprint.add(":");
        expectedFingerprint.add("9");
        expectedFingerprint.add("E");
        expectedFingerprint.add(":");
        expectedFingerprint.add("5");
        expectedFingerprint.add("A");
        expectedFingerprint.add(":");
        expectedFingerprint.add("B");
        expectedFingerprint.add("D");
        expectedFingerprint.add(":");
        expectedFingerprint.add("3");
        expectedFingerprint.add("B");
        expectedFingerprint.add(":");
        expectedFingerprint.add("1");
        expectedFingerprint.add("D");
        expectedFingerprint.add(":");
        expectedFingerprint.add("0");
        expectedFingerprint.add("3");
        expectedFingerprint.add(":");
        expectedFingerprint.add("4");
        expectedFingerprint.add("4");
        expectedFingerprint.add(":");
        expectedFingerprint.add("F");
        expectedFingerprint.add("A");
        expectedFingerprint.add(":");
        expectedFingerprint.add("9");
        expectedFingerprint.add("9");
        expectedFingerprint.add(":");
        expectedFingerprint.add("5");
        expectedFingerprint.add("D");
        // The ':' entries in the list are the only separators; the loop adds none of its own.
        String combined="";
        for(String part:expectedFingerprint){
            combined+=part;
        }
        return combined;
    }
}
