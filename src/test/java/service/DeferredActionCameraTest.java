/*
 * Tests DeferredAction in two of its kinds. Kind 2 checks a camera session's surfaces against the
 * stream use cases the characteristics advertise. Kind 0 unregisters a broadcast receiver from the
 * context it was given.
 */
package service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;

import camera.CameraSession;
import compat.CharacteristicsCompat;
import config.SurfaceConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class DeferredActionCameraTest {
    /**
     * Returns what kind 2 yields for the surfaces' use cases against the advertised array, which
     * may be null.
     */
    private static Object check(long[] advertised, long... surfaces) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES, advertised);
        List<SurfaceConfig> list = new ArrayList<>();
        for (long useCase : surfaces) list.add(new SurfaceConfig(new SurfaceConfig.StreamUseCase(useCase)));
        // The final argument 2 selects the surface check.
        return new DeferredAction(new CameraSession(new CharacteristicsCompat(characteristics)), list, 2).invoke();
    }

    @Test
    public void streamUseCasesMustAllBeAdvertised() {
        long[] advertised = {0, 1, 2};
        assertEquals(true, check(advertised, 1, 2));
        assertEquals(false, check(advertised, 1, 3));
        // No surfaces pass against a non-empty advertised list. Yet an empty list fails even with
        // no surfaces, as does a null list with one surface.
        assertEquals(true, check(advertised));
        assertEquals(false, check(null, 1));
        assertEquals(false, check(new long[0]));
    }

    @Test
    public void kindZeroUnregistersTheReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {}
        };
        app.registerReceiver(receiver, new IntentFilter("x.TEST"), Context.RECEIVER_NOT_EXPORTED);
        // The shadow counts the receivers that match the action, before and after the deferred
        // action runs.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("x.TEST")).size());
        new DeferredAction(app, receiver, 0).invoke();
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent("x.TEST")).size());
    }
}
