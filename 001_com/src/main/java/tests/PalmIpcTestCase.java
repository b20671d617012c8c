/*
 * Empty abstract base shared by the proxy tests; it adds no members.
 */
package tests;

public abstract class PalmIpcTestCase {}
