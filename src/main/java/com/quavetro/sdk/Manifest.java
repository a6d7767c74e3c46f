/*
 * Declares only an empty final class named Manifest in this package.
 */
package com.quavetro.sdk;

public final class Manifest {
}
