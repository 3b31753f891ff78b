/*
 * One-argument callable whose kind picks one of four behaviours, all working on the captured
 * objects arg0 to arg2. Kind 0 turns a PackageInfo into a Package record using the captured
 * NotificationPlugin, PackageManager and ScanStats. Kinds 1 and 2 post an attempt report to an
 * EventSink from a CacheEntry, an event and a reason. Any other kind removes a job from a
 * JobRegistry. Only kind 0 returns something other than Unit.
 */
package app.bridge;

import kotlinx.coroutines.Job;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.service.CacheEntry;
import app.service.EventKind;
import app.service.EventRecord;
import app.service.EventSink;

import java.util.concurrent.ConcurrentHashMap;

import jobs.JobRegistry;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import scan.ScanStats;

public final class PackageScanLambda implements Function1<Object, Object> {
    public final Object arg0;
    public final int kind;
    public final Object arg1;
    public final Object arg2;

    /**
     * Every kind stores the three objects the same way; how they are cast depends on kind at
     * invoke time.
     */
    public PackageScanLambda(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        switch (kind) {
            case 0:
                this.arg0 = first;
                this.arg1 = second;
                this.arg2 = third;
                return;
            case 1:
                this.arg0 = first;
                this.arg1 = second;
                this.arg2 = third;
                return;
            case 2:
                this.arg0 = first;
                this.arg1 = second;
                this.arg2 = third;
                return;
            case 3:
                this.arg0 = first;
                this.arg1 = second;
                this.arg2 = third;
                return;
            default:
                this.arg0 = first;
                this.arg1 = second;
                this.arg2 = third;
                return;
        }
    }

    @Override
    public final Object invoke(Object argument) {
        String label;
        switch (this.kind) {
            case 0:
                PackageInfo info = (PackageInfo) argument;
                NotificationPlugin pluginInstance = (NotificationPlugin) this.arg0;
                PackageManager packageManager = (PackageManager) this.arg1;
                ScanStats logger = (ScanStats) this.arg2;
                String packageName = info.packageName;
                Intrinsics.checkNotNullExpressionValue(packageName, "packageName");
                // getClass() throws NullPointerException if the captured plugin is null; its
                // result is discarded.
                pluginInstance.getClass();
                try {
                    ApplicationInfo applicationInfo = info.applicationInfo;
                    // A missing applicationInfo gives a null label, which takes the fallback
                    // below.
                    CharSequence loadedLabel = applicationInfo != null ? applicationInfo.loadLabel(packageManager) : null;
                    label = loadedLabel != null ? loadedLabel.toString() : null;
                    // A null or blank label falls back to the package name.
                    // The fallback is counted and logged only when markSeen accepts that name, so
                    // repeated scans don't inflate labelFallbacks.
                    if (label == null || StringsKt.isBlank(label)) {
                        String fallbackName = info.packageName;
                        Intrinsics.checkNotNullExpressionValue(fallbackName, "packageName");
                        logger.getClass();
                        boolean markedSeen = logger.markSeen("label", fallbackName);
                        if (markedSeen) {
                            logger.labelFallbacks++;
                            logger.logCapped("[pkg-scan] label fallback: " + fallbackName, null);
                        }
                        label = info.packageName;
                    }
                    Intrinsics.checkNotNull(label);
                } catch (Exception e) {
                    String failedName = info.packageName;
                    Intrinsics.checkNotNullExpressionValue(failedName, "packageName");
                    logger.getClass();
                    boolean markedSeen = logger.markSeen("label", failedName);
                    if (markedSeen) {
                        logger.labelFallbacks++;
                        logger.logCapped("[pkg-scan] label threw: " + failedName, e);
                    }
                    label = info.packageName;
                    Intrinsics.checkNotNull(label);
                }
                long lastUpdateTime = info.lastUpdateTime;
                ApplicationInfo appInfo = info.applicationInfo;
                String[] permissions = info.requestedPermissions;
                // The system flag tests bit 0 of ApplicationInfo.flags, which is FLAG_SYSTEM, and
                // is false without applicationInfo; internet is true only if requestedPermissions
                // lists android.permission.INTERNET, so a package that requests nothing gets
                // false.
                return new com.mivario.clash.models.Package(packageName, label, (appInfo == null || (appInfo.flags & 1) == 0) ? false : true, permissions != null && ArraysKt.contains(permissions, "android.permission.INTERNET"), lastUpdateTime);
            case 1:
                EventSink eventSink = (EventSink) argument;
                CacheEntry cacheEntry = (CacheEntry) this.arg0;
                EventKind eventKind = (EventKind) this.arg1;
                String reason = (String) this.arg2;
                Intrinsics.checkNotNullParameter(eventSink, "$this$post");
                // eventKind.code is sent as its ordinal, so the number depends on that enum's
                // declaration order.
                eventSink.reportAttemptFailure(eventKind.code.ordinal(), cacheEntry.legId, reason);
                break;
            case 2:
                EventSink flaggedSink = (EventSink) argument;
                CacheEntry flaggedEntry = (CacheEntry) this.arg0;
                EventRecord eventRecord = (EventRecord) this.arg1;
                String flaggedReason = (String) this.arg2;
                Intrinsics.checkNotNullParameter(flaggedSink, "$this$post");
                // Unlike kind 1, this passes the record's own kind ordinal and its flag as well.
                flaggedSink.reportAttempt(eventRecord.kind.ordinal(), flaggedEntry.legId, flaggedReason, eventRecord.flag);
                break;
            default:
                ((ConcurrentHashMap) ((JobRegistry) this.arg0).jobs).remove(this.arg1, (Job) this.arg2);
                break;
        }
        return Unit.INSTANCE;
    }
}
