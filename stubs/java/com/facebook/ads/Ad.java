// Stand-in for the ad SDK's Ad type (the SDK is not served): only what the app calls.
package com.facebook.ads;

/**
 * The SDK's Ad interface declares methods such as destroy and getPlacementId; this stub declares
 * none.
 */
public interface Ad {
}
