// Stand-in for the Vungle publisher SDK's ad orientation (com.vungle.publisher.Orientation).
package com.vungle.publisher;

/**
 * Only matchVideo here, while the SDK also has autoRotate.
 */
public enum Orientation {
    matchVideo
}
