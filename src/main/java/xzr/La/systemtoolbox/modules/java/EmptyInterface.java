/*
 * Declares a marker interface with no members in the modules package.
 */
package xzr.La.systemtoolbox.modules.java;

public interface EmptyInterface {}
