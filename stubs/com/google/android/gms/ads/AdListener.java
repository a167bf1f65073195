/*
 * Stand-in for the ads SDK's AdListener: ad events never come, so it has no callbacks.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
}
