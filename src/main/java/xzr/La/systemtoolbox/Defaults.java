/*
 * Holds a single shared, mutable static count that starts at one.
 */
package xzr.La.systemtoolbox;

public class Defaults {
    public static int count = 1;
}
