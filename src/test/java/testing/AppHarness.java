/*
 * Each constructor call reuses one Robolectric Application. When that Application is a new one,
 * the app's process-wide objects are reset first. Then the software keystore provider is
 * installed, establishVpn is routed to a tun backed by a temp file, and the three services are
 * created and bound. launch then starts MainActivity from the launcher intent and takes its
 * engine's Dart executor, replacing its Dart side so every call from the app to Dart is recorded
 * in toDart and answered with null. call sends a method call as Dart would and waits with await,
 * which pumps the main looper and advances its clock until the reply arrives. Reply records the
 * outcome and rejects a second answer.
 */
package testing;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.IVpnManager;
import android.os.ParcelFileDescriptor;

import app.service.LegCoordinator;
import app.service.ParamsHolder;

import com.mivario.clash.MainActivity;
import com.mivario.clash.core.Core;
import com.mivario.clash.models.SharedState;
import com.mivario.clash.service.CommonService;
import com.mivario.clash.service.RemoteService;
import com.mivario.clash.service.VpnService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import kotlinx.coroutines.sync.Mutex;

import snapshot.CoreBridge;
import snapshot.Stage;
import snapshot.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the app as Android does under Robolectric and plays the host's and Dart's parts: it
 * hands each service's binder to bindService, installs the keystore stand-in, and sends method
 * calls from Dart, pumping the main looper until they are answered.
 */
public final class AppHarness {
    public static final String SERVICE_CHANNEL = "com.mivario.clash/service";

    /** The app's calls to Dart, as "channel method arguments". */
    public final List<String> toDart = new CopyOnWriteArrayList<>();
    public final Application app;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public DartExecutor dart;

    /**
     * Robolectric hands each test a new Application, so a change here marks a new test; lastEngine
     * is kept so that test can destroy the previous engine.
     */
    private static Application lastApp;
    private static FlutterEngine lastEngine;

    private AppHarness() {
        app = RuntimeEnvironment.getApplication();
        // The reset runs only once per Application, even when a test builds several harnesses.
        if (app != lastApp) {
            lastApp = app;
            freshProcess();
        }
        keystore.SoftKeyStoreProvider.install();
        establishTun();
        bind(RemoteService.class);
        bind(VpnService.class);
        bind(CommonService.class);
    }

    /**
     * Each test is a new process to the app, but its process-wide objects outlive a test under
     * Robolectric (with coroutines of the last test dropped, locks held): they start over here.
     */
    private static void freshProcess() {
        ServiceController sc = ServiceController.INSTANCE;
        // Only locked mutexes are unlocked, since unlocking a free Mutex throws.
        for (Mutex mutex : new Mutex[] {sc.getMutex(), ParamsHolder.INSTANCE.getMutex()}) {
            if (mutex.isLocked()) {
                mutex.unlock(null);
            }
        }
        sc.currentAttempt = null;
        sc.setPendingHolder(null);
        sc.setStopSlot(null);
        sc.setFirstSyncDone(false);
        sc.setLastRunTime(0L);
        sc.getServiceState().setValue(Stage.STOP);
        sc.sharedState = new SharedState();
        sc.pluginHost = null;
        sc.diagnosticSink = null;
        try {
            // LegCoordinator's static fields named state and leg are cleared by reflection; if
            // either name is missing, the test fails with a RuntimeException.
            for (String name : new String[] {"state", "leg"}) {
                Field field = LegCoordinator.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        ParamsHolder params = ParamsHolder.INSTANCE;
        params.setOptions(null);
        params.setProxy(null);
        params.setIntent(null);
        params.setBinding(null);
        params.setBoundIntent(null);
        params.setTimestamp(0L);
        params.setCommitTime(0L);
        params.getNotificationParams().setValue(null);
        // The bridge is stopped and its engine reference dropped, so no call reaches the last
        // test's engine.
        CoreBridge.stop();
        CoreBridge.engineRef = null;
        // The last test's engine and the core's listener would still take this test's events.
        if (lastEngine != null) {
            lastEngine.destroy();
            lastEngine = null;
        }
        // Clearing the core's event listener before stopping it means the stop delivers no events.
        Core.INSTANCE.events = null;
        Core.INSTANCE.stop();
    }

    /** The tun device; closing it only marks it closed (a real close needs java.io opened to Robolectric). */
    public static final class Tun extends ParcelFileDescriptor {
        /**
         * Volatile because close may run on another thread while the test thread reads the flag.
         */
        public volatile boolean closed;

        Tun(ParcelFileDescriptor device) {
            super(device);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    public File tunFile;
    public Tun tun;

    /** The system's part of VpnService.Builder.establish: a tun, for which a file stands. */
    private void establishTun() {
        try {
            // The temp file is removed when the JVM exits.
            tunFile = File.createTempFile("tun", null);
            tunFile.deleteOnExit();
            tun = new Tun(ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The proxy answers establishVpn with the tun and returns null for every other method.
        Object vpnManager = Proxy.newProxyInstance(AppHarness.class.getClassLoader(), new Class<?>[] {IVpnManager.class},
                (proxy, method, args) -> method.getName().equals("establishVpn") ? tun : null);
        // The proxy is registered as the VPN management service, so establish reaches it through
        // the service manager.
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager.class, (IVpnManager) vpnManager);
    }

    /** The host's part of bindService: the service is created and its binder handed to binders. */
    private void bind(Class<? extends Service> serviceClass) {
        // The service is created before binding, and the binder its onBind returns is registered
        // for this intent, so bindService receives it.
        Service service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** The application and its services, without the activity. */
    public static AppHarness services() {
        return new AppHarness();
    }

    /** The app started from the launcher intent, with Dart attached to its engine. */
    public static AppHarness launch() {
        AppHarness harness = new AppHarness();
        Intent launcher = harness.app.getPackageManager().getLaunchIntentForPackage(harness.app.getPackageName());
        harness.controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        harness.activity = harness.controller.get();
        // Keeping the engine lets the next fresh process destroy it.
        lastEngine = harness.activity.getFlutterEngine();
        harness.dart = lastEngine.getDartExecutor();
        // Every call from the app to Dart is recorded as "channel method arguments" and answered
        // success(null) when a reply is expected.
        harness.dart.dartSide = (channel, call, reply) -> {
            harness.toDart.add(channel + " " + call.method + " " + call.arguments);
            if (reply != null) {
                reply.success(null);
            }
        };
        return harness;
    }

    /**
     * Sends a call from Dart and returns its reply (checked to come once); an error or notImplemented
     * comes back as a Reply.
     */
    public Object call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.callFromDart(channel, method, arguments, reply);
        // If no reply arrives within 60 s, the test fails with an error naming the method.
        if (!await(() -> reply.done, 60_000)) {
            throw new AssertionError("no reply to " + method);
        }
        // Idling once more lets a second reply posted after the first be counted before the check.
        ShadowLooper.idleMainLooper();
        if (reply.count > 1) {
            throw new AssertionError(method + " replied " + reply.count + " times");
        }
        // An error or notImplemented comes back as the Reply itself, so callers can tell it from a
        // null success.
        return reply.error != null ? reply : reply.value;
    }

    public Object call(String method, Object arguments) {
        return call(SERVICE_CHANNEL, method, arguments);
    }

    /**
     * Pumps the main looper until the condition holds or the time runs out; its clock moves with
     * the time waited, so delays and timeouts on the main thread come due.
     */
    public static boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) {
        // The deadline uses wall time, while each round also advances the looper's clock by 5 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the wait reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** A recorded method-channel reply; as in Flutter, a second reply to one call throws. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Volatile because replies may be set off the test thread that polls them.
         */
        public volatile boolean done;
        public volatile Object value;
        public volatile String error;
        public volatile int count;

        @Override
        public void success(Object result) {
            once();
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            once();
            error = errorCode + ": " + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            once();
            error = "notImplemented";
            done = true;
        }

        private void once() {
            // The count rises before the check, so a second reply leaves 2 here, and call reports
            // it as well.
            if (++count > 1) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        @Override
        public String toString() {
            // An error is shown as error(code: message); any other reply shows its value,
            // including "null".
            return error != null ? "error(" + error + ")" : String.valueOf(value);
        }
    }
}
