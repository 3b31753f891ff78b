/*
 * get delegates each key lookup to the wrapped CameraCharacteristics, which returns null for a key
 * this camera does not report.
 */
package compat;

import android.hardware.camera2.CameraCharacteristics;

/** Reads a camera's characteristics. */
public final class CharacteristicsCompat {
    private final CameraCharacteristics characteristics;

    public CharacteristicsCompat(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public <T> T get(CameraCharacteristics.Key<T> key) {
        return characteristics.get(key);
    }
}
