/*
 * Decodes and skips values in the dex encoded_value layout held in an EncodedBytes buffer, and
 * finds the context class loader of a shared loader thread. readEncodedValue and skipEncodedValue
 * both move the shared ValueReader offset forward as they consume a value, so callers can walk a
 * run of values in sequence; skipEncodedValue recurses into arrays. getClassLoader finds or starts
 * a named thread under the main thread's group and caches that thread's context class loader in
 * static fields.
 */
package dynamite.loader;

import android.os.Looper;
import android.util.Log;

import bytes.EncodedBytes;

import constant.BooleanValue;
import constant.ByteValue;
import constant.CharValue;
import constant.DoubleValue;
import constant.FloatValue;
import constant.IntValue;
import constant.LongValue;
import constant.NullValue;
import constant.ShortValue;

import dexfile.ValueContext;

import dexreader.ValueReader;

import dexvalue.AnnotationValue;
import dexvalue.ArrayValue;
import dexvalue.EnumValue;
import dexvalue.FieldValue;
import dexvalue.MethodHandleValue;
import dexvalue.MethodTypeValue;
import dexvalue.MethodValue;
import dexvalue.StringValue;
import dexvalue.TypeValue;

import failure.EncodedValueException;

import threading.NamedThread;

import validation.ValueChecks;

import value.EncodedValue;

public abstract class DynamiteClassLoaders {
    /**
     * Cached result of getClassLoader; while it is null, the next call looks it up again, which
     * happens when no loader thread was found or the thread's context class loader was null.
     */
    public static ClassLoader classLoader;
    /**
     * Thread whose context class loader is read; once set, every later call reuses it instead of
     * searching the thread groups again.
     */
    public static Thread loaderThread;

    /**
     * Reads the header byte at reader.offset and dispatches on its type. Primitive types read
     * their payload here, while index and container types hand the reader to the value
     * constructors, which read the rest. Any failure, including an unknown type, is rethrown as an
     * EncodedValueException naming the offset where this value's header started.
     */
    public static EncodedValue readEncodedValue(ValueContext ctx, ValueReader reader) {
        // Saved before the header is consumed so the error message points at the value's start,
        // not at the place where decoding stopped.
        int offset = reader.offset;
        EncodedBytes mem = (EncodedBytes) reader.source;
        try {
            byte[] bufferBytes = (byte[]) mem.bytes;
            int i = reader.offset;
            reader.offset = i + 1;
            // Low 5 bits hold the value type, high 3 bits hold its argument.
            int header = bufferBytes[i] & 255;
            int type = header & 31;
            int arg = header >>> 5;
            // Example: header 0x24 gives type 0x04 (int) and arg 1, so two payload bytes follow.
            // Each case passes ValueChecks.check the type's upper bound for arg: 0 for byte and
            // container types, 3 for four-byte values, 7 for eight-byte ones.
            switch (type) {
                // A byte value has a fixed one-byte payload, read straight from the buffer after
                // the header.
                case 0x00:
                    ValueChecks.check(arg, 0);
                    int i2 = reader.offset;
                    reader.offset = i2 + 1;
                    return new ByteValue(bufferBytes[i2]);
                case 0x02:
                    ValueChecks.check(arg, 1);
                    // arg + 1 is the payload size in bytes; the value that is read is cast down to
                    // the narrower Java type.
                    return new ShortValue((short) reader.readInt(arg + 1));
                case 0x03:
                    ValueChecks.check(arg, 1);
                    return new CharValue((char) reader.readChar(arg + 1));
                case 0x04:
                    ValueChecks.check(arg, 3);
                    return new IntValue(reader.readInt(arg + 1));
                case 0x06:
                    ValueChecks.check(arg, 7);
                    return new LongValue(reader.readLong(arg + 1));
                case 0x10:
                    ValueChecks.check(arg, 3);
                    return new FloatValue(Float.intBitsToFloat(reader.readFloatBits(arg + 1)));
                case 0x11:
                    ValueChecks.check(arg, 7);
                    return new DoubleValue(Double.longBitsToDouble(reader.readDoubleBits(arg + 1)));
                case 0x15:
                    ValueChecks.check(arg, 3);
                    // The remaining index-based types give their constructor the reader and arg,
                    // leaving the payload read to it.
                    return new MethodTypeValue(ctx, reader, arg);
                case 0x16:
                    ValueChecks.check(arg, 3);
                    return new MethodHandleValue(ctx, reader, arg);
                case 0x17:
                    ValueChecks.check(arg, 3);
                    return new StringValue(ctx, reader, arg);
                case 0x18:
                    ValueChecks.check(arg, 3);
                    return new TypeValue(ctx, reader, arg);
                case 0x19:
                    ValueChecks.check(arg, 3);
                    return new FieldValue(ctx, reader, arg);
                case 0x1A:
                    ValueChecks.check(arg, 3);
                    return new MethodValue(ctx, reader, arg);
                case 0x1B:
                    ValueChecks.check(arg, 3);
                    return new EnumValue(ctx, reader, arg);
                case 0x1C:
                    ValueChecks.check(arg, 0);
                    // Arrays and annotations carry nothing in arg, and their constructors read the
                    // rest of the structure from the reader.
                    return new ArrayValue(ctx, reader);
                case 0x1D:
                    ValueChecks.check(arg, 0);
                    return new AnnotationValue(ctx, reader);
                case 0x1E:
                    ValueChecks.check(arg, 0);
                    // Null and boolean have no payload bytes; for boolean the value is arg itself,
                    // 1 for true and 0 for false.
                    return NullValue.INSTANCE;
                case 0x1F:
                    ValueChecks.check(arg, 1);
                    return arg == 1 ? BooleanValue.TRUE : BooleanValue.FALSE;
                default:
                    // Thrown inside the try, so the catch below wraps it again with the offset.
                    throw new EncodedValueException(null, "Invalid encoded_value type: 0x%x", Integer.valueOf(type));
            }
        } catch (Exception e) {
            throw EncodedValueException.wrap(e, "Error while reading encoded value at offset 0x%x", Integer.valueOf(offset));
        }
    }

    /**
     * Advances reader.offset past one encoded value without building it. Unlike readEncodedValue,
     * it reads the header from the saved offset and sets reader.offset by arithmetic. Example:
     * header 0x24 at offset 10 sets i to 11 and the final offset to 1 + 11 + 1 = 13, just past the
     * two payload bytes.
     */
    public static void skipEncodedValue(ValueReader reader) {
        int offset = reader.offset;
        try {
            byte[] bufferBytes = (byte[]) ((EncodedBytes) reader.source).bytes;
            int header = bufferBytes[offset] & 255;
            int i = reader.offset = offset + 1;
            int type = header & 31;
            int n;
            switch (type) {
                case 0x00:
                    // Header plus one payload byte.
                    reader.offset = offset + 2;
                    return;
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x06:
                case 0x10:
                case 0x11:
                case 0x15:
                case 0x16:
                case 0x17:
                case 0x18:
                case 0x19:
                case 0x1A:
                case 0x1B:
                    // Every fixed-size type occupies arg + 1 payload bytes after the header,
                    // whatever it means, so one formula serves them all.
                    reader.offset = ((header >>> 5) + i) + 1;
                    return;
                case 0x1C:
                    // An element count comes first, then each element is skipped recursively, so
                    // arrays nested to any depth are handled.
                    n = reader.readVarint();
                    for (i = 0; i < n; i++) {
                        skipEncodedValue(reader);
                    }
                    return;
                case 0x1D:
                    reader.align();
                    AnnotationValue.skipElements(reader, reader.readVarint());
                    return;
                case 0x1E:
                // The value lives entirely in the header, so the offset already set past it is
                // final.
                case 0x1F:
                    return;
                default:
                    throw new EncodedValueException(null, "Invalid encoded_value type: 0x%x", Integer.valueOf(type));
            }
        } catch (Exception e) {
            throw EncodedValueException.wrap(e, "Error while skipping encoded value at offset 0x%x", Integer.valueOf(offset));
        }
    }


    /**
     * Synchronized on the class so that concurrent callers share one search and one cached result;
     * returns null when no thread or loader could be found.
     */
    public static synchronized ClassLoader getClassLoader() {
        if (classLoader == null) {
            Thread t = loaderThread;
            if (t == null) {
                // The dynamiteLoader group is searched among the children of the main thread's
                // group; if that group is null, nothing can be looked up and this call returns
                // null.
                ThreadGroup tg = Looper.getMainLooper().getThread().getThreadGroup();
                if (tg == null) {
                    t = null;
                    loaderThread = null;
                } else {
                    Thread result = null;
                    // Reuses the "GmsDynamite" thread of the "dynamiteLoader" group, creating both if missing.
                    synchronized (Void.class) {
                        try {
                            // The group array is sized from activeGroupCount before enumerating,
                            // and only that many slots are searched.
                            int groupCount = tg.activeGroupCount();
                            ThreadGroup[] groups = new ThreadGroup[groupCount];
                            tg.enumerate(groups);
                            ThreadGroup dynamiteGroup = null;
                            for (int i = 0; i < groupCount; i++) {
                                if ("dynamiteLoader".equals(groups[i].getName())) {
                                    dynamiteGroup = groups[i];
                                    break;
                                }
                            }
                            ThreadGroup targetGroup = dynamiteGroup;
                            if (targetGroup == null) {
                                targetGroup = new ThreadGroup(tg, "dynamiteLoader");
                            }
                            int threadCount = targetGroup.activeCount();
                            Thread[] threads = new Thread[threadCount];
                            targetGroup.enumerate(threads);
                            int j = 0;
                            while (j < threadCount) {
                                if ("GmsDynamite".equals(threads[j].getName())) {
                                    result = threads[j];
                                    break;
                                }
                                j++;
                            }
                            if (result != null) {
                                t = result;
                            } else {
                                // The loader read further down is whatever this thread holds at
                                // that moment, and a fresh thread starts with a null context class
                                // loader.
                                NamedThread namedThread = new NamedThread(targetGroup, "GmsDynamite");
                                t = namedThread;
                                namedThread.setContextClassLoader((ClassLoader) null);
                                namedThread.start();
                            }
                        } catch (SecurityException e) {
                            StringBuilder builder = new StringBuilder().append("Failed to enumerate thread/threadgroup ");
                            Log.w("DynamiteLoaderV2CL", builder.append(e.getMessage()).toString());
                        }
                    }
                    loaderThread = t;
                }
            }
            if (loaderThread == null) {
                classLoader = null;
            } else {
                Thread thr = loaderThread;
                // Holds the thread's monitor while reading its context class loader; a
                // SecurityException leaves the cache null so that a later call tries again.
                synchronized (thr) {
                    try {
                        classLoader = loaderThread.getContextClassLoader();
                    } catch (SecurityException e2) {
                        Log.w("DynamiteLoaderV2CL", "Failed to get thread context classloader " + e2.getMessage());
                        classLoader = null;
                    }
                }
            }
        }
        return classLoader;
    }
}
