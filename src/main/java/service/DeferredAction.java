/*
 * Defers one of three tasks, chosen by kind, until invoked: unregistering a broadcast receiver
 * from a context, firing a linger timeout on a DNS publisher, or checking that a camera advertises
 * every stream use case a list of surface configs asks for. Target and argument are untyped and
 * cast per kind, so each kind must be built with matching objects or invoke throws
 * ClassCastException.
 */
package service;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import kotlin.Unit;

import camera.CameraSession;
import camera.StreamUseCaseSupport;

import compat.CharacteristicsCompat;

import config.ConfigOption;
import config.SurfaceConfig;

import kotlin.jvm.functions.Function0;

import app.network.DnsPublisher;
import app.network.LifecycleState;

import android.content.BroadcastReceiver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DeferredAction implements Function0 {

    // 0 unregisters a receiver, 1 fires a network linger timeout, otherwise checks stream use cases
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredAction(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((Context) this.target).unregisterReceiver((BroadcastReceiver) this.argument);
                return Unit.INSTANCE;
            case 1:
                DnsPublisher pushDispatcher = (DnsPublisher) this.target;
                Object key = this.argument;
                // Locking the publisher makes the state check, the network lookup and the DNS
                // update one step with respect to other code synchronized on it.
                synchronized (pushDispatcher) {
                    // A timeout firing after the publisher has left the open state does nothing.
                    if (pushDispatcher.state == LifecycleState.OPEN) {
                        pushDispatcher.logger.invoke("[net-observe] linger fire key=" + key);
                        // DNS is updated only if the key is still in the network map, so a network
                        // removed during the linger wait is skipped.
                        if (pushDispatcher.networks.containsKey(key)) {
                            pushDispatcher.updateDns();
                        }
                    }
                    return Unit.INSTANCE;
                }
            default:
                CameraSession session = (CameraSession) this.target;
                List<SurfaceConfig> list = (List<SurfaceConfig>) this.argument;
                CharacteristicsCompat characteristics = session.characteristics;
                ConfigOption option = StreamUseCaseSupport.option;
                boolean allSupported = false;
                // Use cases are queried only on API 33 and later; older devices always get false.
                if (Build.VERSION.SDK_INT >= 33) {
                    long[] useCases = (long[]) characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES);
                    // A missing or empty advertised list also gives false.
                    if (useCases != null && useCases.length != 0) {
                        Set<Long> hashSet = new HashSet<Long>();
                        for (long useCase : useCases) {
                            hashSet.add(useCase);
                        }
                        // true only if every surface's use case is advertised
                        allSupported = true;
                        for (SurfaceConfig surface : list) {
                            // If advertised use cases are {0, 1} and the surfaces ask for 1 then
                            // 3, the loop sets false at the second surface and stops.
                            if (!hashSet.contains(surface.useCase.getValue())) {
                                allSupported = false;
                                break;
                            }
                        }
                    }
                }
                // The result comes back boxed as a Boolean through the Function0 interface.
                return allSupported;
        }
    }
}
