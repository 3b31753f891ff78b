/*
 * Checks the two loader proxy versions against a binder that records each transaction, and the
 * lookup of the loader thread's context class loader. The recorder decodes each parcel in a fixed
 * field order. The expected strings therefore pin both the transaction code and the argument
 * layout each proxy writes.
 */
package dynamite.loader;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.net.URLClassLoader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wrapper.ModuleHandle;
import wrapper.ObjectWrapper;

@RunWith(RobolectricTestRunner.class)
public class DynamiteLoaderTest {
    private static final String DESCRIPTOR = "test.IDynamiteLoader";

    /** Plays the loader's remote side: records each call's fields and answers with a module binder. */
    private static final class Remote extends Binder {
        final List<String> calls = new ArrayList<>();
        final Binder module = new Binder();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface rejects a wrong token, so every proxy must write DESCRIPTOR before
            // its arguments.
            data.enforceInterface(DESCRIPTOR);
            StringBuilder call = new StringBuilder().append(code);
            call.append(' ').append(data.readStrongBinder() != null).append(' ').append(data.readString());
            // Code 7 carries an int and a long after the name. The other codes carry an int and,
            // only when bytes remain, a binder, recorded as whether it was non-null.
            if (code == 7) {
                call.append(' ').append(data.readInt()).append(' ').append(data.readLong());
            } else {
                call.append(' ').append(data.readInt());
                if (data.dataAvail() > 0) call.append(' ').append(data.readStrongBinder() != null);
            }
            calls.add(call.toString());
            reply.writeNoException();
            // Code 4 answers with a null binder, which is why getModuleVersion returns null below.
            reply.writeStrongBinder(code == 4 ? null : module);
            return true;
        }
    }

    @Test
    public void proxiesWriteTheirTransactionsInOrder() throws Exception {
        Remote remote = new Remote();
        ObjectWrapper context = new ModuleHandle(new Binder());
        DynamiteLoaderProxyV1 v1 = new DynamiteLoaderProxyV1(remote, DESCRIPTOR, 0);
        DynamiteLoaderProxyV2 v2 = new DynamiteLoaderProxyV2(remote, DESCRIPTOR, 0);
        ModuleHandle handle = v1.loadModuleWithVersion(context, "m", 3, null);
        assertSame(remote.module, handle.asBinder());
        v1.loadModuleWithFallbackV1(context, "m", 4, context);
        v2.loadModule(context, "m", 5);
        v2.loadModuleWithFallback(context, "m", 6, null);
        // Sent as code 4 with a null context, so it is recorded as "4 false m 7".
        assertNull(v2.getModuleVersion(null, "m", 7));
        // The boolean reaches the parcel as the int 1, giving "7 true m 1 9".
        v2.loadModuleWithFlags(context, "m", true, 9L);
        assertEquals(List.of("2 true m 3 false", "3 true m 4 true", "2 true m 5", "8 true m 6 false",
                "4 false m 7", "7 true m 1 9"), remote.calls);
    }

    @Test
    public void findsTheLoaderThreadsContextLoader() throws Exception {
        // Until the loader thread has a context class loader the lookup returns null, and the
        // thread it found is kept in loaderThread.
        assertNull(DynamiteClassLoaders.getClassLoader());
        Thread thread = DynamiteClassLoaders.loaderThread;
        assertEquals("GmsDynamite", thread.getName());
        assertEquals("dynamiteLoader", thread.getThreadGroup().getName());
        ClassLoader loader = new URLClassLoader(new URL[0]);
        synchronized (thread) {
            thread.setContextClassLoader(loader);
        }
        assertSame(loader, DynamiteClassLoaders.getClassLoader());
        // A second lookup from scratch finds the same group and thread.
        DynamiteClassLoaders.classLoader = null;
        DynamiteClassLoaders.loaderThread = null;
        assertSame(loader, DynamiteClassLoaders.getClassLoader());
        assertSame(thread, DynamiteClassLoaders.loaderThread);
    }
}
