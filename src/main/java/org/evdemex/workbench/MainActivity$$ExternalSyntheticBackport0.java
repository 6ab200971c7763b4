/*
 * Declares an empty final class with no fields or methods.
 */
package org.evdemex.workbench;

public final class MainActivity$$ExternalSyntheticBackport0 {}
