/*
 * Holds the characteristics wrapper fixed at construction for the stream use-case check to read.
 */
package camera;

import compat.CharacteristicsCompat;

/** A camera as the stream use-case check sees it: its characteristics. */
public final class CameraSession {
    public final CharacteristicsCompat characteristics;

    public CameraSession(CharacteristicsCompat characteristics) {
        this.characteristics = characteristics;
    }
}
