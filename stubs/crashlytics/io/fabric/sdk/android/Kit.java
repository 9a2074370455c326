/*
 * Stand-in for Fabric's kit type, which no registry serves.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
