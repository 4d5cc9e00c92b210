package net.cynelin.billing;

/**
 * Stub class for R-values.
 */
public final class R {}
