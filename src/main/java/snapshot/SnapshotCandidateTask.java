/*
 * Runs one of two suspend jobs, chosen by mode: mode 0 checks a Candidate against its .bin and
 * .meta files in the snapshots directory, and any other mode renders a Drawable into a 128x128
 * bitmap. invoke builds a fresh task through create, which keeps the input, and then runs
 * invokeSuspend at once, which never suspends. Candidate checking returns ClosedResult once the
 * deadline has passed, Invalid for identity, path, meta or digest problems, IoFailure4 for path,
 * read or hash errors, and ProofOk wrapping a CandidateProof on success.
 */
package snapshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import service.AppHolder;

public final class SnapshotCandidateTask extends SuspendLambda implements Function2<Object, Object, Object> {

  /**
   * A value of 0 selects candidate verification; any other value selects drawable rendering.
   */
  public final int mode;
  /**
   * Must be a Candidate when mode is 0 and a Drawable otherwise; create casts it to match and
   * throws ClassCastException on a mismatch.
   */
  public final Object input;

  public SnapshotCandidateTask(Object input, Continuation<Object> completion, int mode) {
    // Arity 2 matches the Function2 call shape of a coroutine scope plus a continuation.
    super(2, completion);
    this.mode = mode;
    this.input = input;
  }

  public final Object invoke(Object p1, Object p2) {
    CoroutineScope scope = (CoroutineScope) p1;
    Continuation<Object> continuation = (Continuation<Object>) p2;
    // Both branches are the same because the copy made by create keeps the mode, and invokeSuspend
    // then picks the work.
    switch (this.mode) {
      case 0:
        return ((SnapshotCandidateTask) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
      default:
        return ((SnapshotCandidateTask) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }
  }

  /**
   * The scope argument is ignored. Any non-zero mode becomes 1 in the copy, so for example a task
   * built with mode 2 still renders a drawable.
   */
  public final Continuation create(Object value, Continuation continuation) {
    switch (this.mode) {
      case 0:
        return new SnapshotCandidateTask((Candidate) this.input, continuation, 0);
      default:
        return new SnapshotCandidateTask((Drawable) this.input, continuation, 1);
    }
  }

  public final Object invokeSuspend(Object obj) {
    switch (this.mode) {
      case 0:
        // Rethrows if the resumed value is a failed Result; the Unit passed by invoke lets it
        // continue.
        ResultKt.throwOnFailure(obj);
        Candidate c = (Candidate) this.input;
        final String digest = c.digest;
        final String handoffSession = c.handoffSession;
        final long handoffGeneration = c.handoffGeneration;
        final int keyAliasVersion = c.keyAliasVersion;
        final long accountEpoch = c.accountEpoch;
        final String candidateId = c.candidateId;
        final long deadline = c.deadline;
        // an expired deadline short-circuits before any check.
        if (SnapshotStore.deadlinePassed(deadline)) {
          return ClosedResult.INSTANCE;
        } else if (!SnapshotStore.isValidId(candidateId)) {
          return new Invalid("bad candidateId");
        } else if (accountEpoch < 0 || keyAliasVersion < 0 || handoffGeneration < 0 || !SnapshotStore.isValidId(handoffSession)) {
          return new Invalid("bad candidate identity");
        } else {
          // Both names come from candidateId, so id "abc" maps to abc.bin and abc.meta in the
          // snapshots directory.
          final File bin = new File(SnapshotStore.snapshotsDir(), candidateId + ".bin");
          final File meta = new File(SnapshotStore.snapshotsDir(), candidateId + ".meta");
          // canonical containment: both files resolve under the canonical snapshots
          // dir (rejects a symlink or any escape before any read).
          final String snapDir;
          final String binPath;
          final String metaPath;
          try {
            snapDir = SnapshotStore.snapshotsDir().getCanonicalPath();
            binPath = bin.getCanonicalPath();
            metaPath = meta.getCanonicalPath();
          } catch (Exception e) {
            AppHolder.logDebug("[w8-snap] candidate canonicalize failed id=" + candidateId + ": " + e);
            return new IoFailure4("canonicalize: " + e);
          }
          // Adding the separator makes the directory a real parent: with snapDir "/x/snap", the
          // path "/x/snap2/a.bin" fails the prefix test. The comparison is case-sensitive.
          final String prefix = snapDir + File.separator;
          if (!StringsKt.startsWith(binPath, prefix, false)
              || !StringsKt.startsWith(metaPath, prefix, false)) {
            return new Invalid("candidate escapes snapshots dir");
          }
          // meta present + field-exact binding.
          final String metaJson;
          try {
            // A missing meta file, or a directory in its place, counts as an invalid candidate
            // rather than an I/O failure.
            if (!meta.isFile()) {
              return new Invalid("candidate meta missing: " + candidateId);
            }
            metaJson = FilesKt.readText(meta, Charsets.UTF_8);
          } catch (Exception e) {
            AppHolder.logDebug("[w8-snap] candidate meta read failed id=" + candidateId + ": " + e);
            return new IoFailure4("candidate meta read: " + e);
          }
          final JSONObject meta2;
          try {
            // A JSON parse error returns Invalid with only the exception's simple class name, not
            // its message.
            meta2 = new JSONObject(metaJson);
          } catch (Exception e) {
            final String kind = e.getClass().getSimpleName();
            AppHolder.logDebug("[w8-snap] candidate meta corrupt id=" + candidateId + " kind=" + kind);
            return new Invalid("candidate meta corrupt: " + kind);
          }
          // optString gives an empty string when a key is absent, so an absent wrapKeystore or
          // format fails the non-empty test below.
          final String mId = meta2.optString("snapshotId");
          final String mDigest = meta2.optString("digest");
          final Object epochRaw = meta2.opt("accountEpoch");
          // Only Integer or Long JSON values are accepted as the epoch; anything else becomes
          // Long.MIN_VALUE, which can never match because negative epochs were already rejected.
          final long mEpoch = epochRaw instanceof Integer
              ? ((Number) epochRaw).intValue()
              : (epochRaw instanceof Long ? ((Number) epochRaw).longValue() : Long.MIN_VALUE);
          // The Integer.MIN_VALUE and Long.MIN_VALUE defaults for absent keys can likewise never
          // match the non-negative values checked above.
          final int mKeyAliasVersion = meta2.optInt("keyAliasVersion", Integer.MIN_VALUE);
          final String mSession = meta2.optString("handoffSession");
          final long mGeneration = meta2.optLong("handoffGeneration", Long.MIN_VALUE);
          final String wrapKeystore = meta2.optString("wrapKeystore");
          final String format = meta2.optString("format");
          // Ids, session and numbers must match exactly, but the digest is compared ignoring case.
          // wrapKeystore and format only need to be non-empty.
          final boolean bound = Intrinsics.areEqual(mId, candidateId)
              && StringsKt.equals(mDigest, digest, true)
              && mEpoch == accountEpoch
              && mKeyAliasVersion == keyAliasVersion
              && Intrinsics.areEqual(mSession, handoffSession)
              && mGeneration == handoffGeneration
              && wrapKeystore.length() != 0
              && format.length() != 0;
          if (!bound) {
            return new Invalid("candidate meta mismatch for " + candidateId);
          }
          // digest re-hash == the given candidate digest -> carry it into the CandidateProof.
          final String computed;
          try {
            // Hashes the .bin file against the same deadline; the catch order sends
            // DeadlineExceeded to ClosedResult and IOException to a read failure before any other
            // exception becomes a hash failure.
            computed = SnapshotStore.digestCandidate(bin, deadline);
          } catch (DeadlineExceeded e) {
            AppHolder.logDebug("[w8-snap] candidate verification deadline exceeded id=" + candidateId);
            return ClosedResult.INSTANCE;
          } catch (IOException e) {
            AppHolder.logDebug("[w8-snap] candidate read failed id=" + candidateId + ": " + e);
            return new IoFailure4("candidate read: " + e);
          } catch (Exception e) {
            AppHolder.logDebug("[w8-snap] candidate hash failed id=" + candidateId + ": " + e);
            return new IoFailure4("candidate hash: " + e);
          }
          // Case-insensitive, so a computed "ab12" matches a given "AB12".
          if (!StringsKt.equals(computed, digest, true)) {
            return new Invalid("digest mismatch for " + candidateId);
          }
          // deadline re-checked at return; an over-budget candidate never authorizes.
          if (SnapshotStore.deadlinePassed(deadline)) {
            return ClosedResult.INSTANCE;
          }
          // The proof carries the computed digest, which can differ in case from the digest that
          // was given.
          return new ProofOk(new CandidateProof(candidateId, computed, accountEpoch, keyAliasVersion, handoffSession, handoffGeneration));
        }
      default:
        ResultKt.throwOnFailure(obj);
        Drawable drawable = (Drawable) this.input;
        // Width and height of the target square bitmap in pixels.
        int IconSize = 128;

        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
          BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
          // A BitmapDrawable with no bitmap throws IllegalArgumentException, which propagates out
          // of invokeSuspend.
          if (bitmapDrawable.getBitmap() == null) {
            throw new IllegalArgumentException("bitmap is null");
          }

          // A bitmap that is already exactly 128x128 is returned as-is, with no copy made.
          if (IconSize == bitmapDrawable.getBitmap().getWidth() && IconSize == bitmapDrawable.getBitmap().getHeight()) {
            bitmap = bitmapDrawable.getBitmap();
          } else {
            // Scales with filtering and ignores the aspect ratio, so a 256x64 bitmap becomes
            // 128x128.
            bitmap = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), IconSize, IconSize, true);
          }
        } else {
          // The current bounds are saved here because drawing needs bounds of 0,0,128,128, and
          // they are restored afterwards so the drawable keeps its caller's layout.
          Rect rect = drawable.getBounds();

          int left = rect.left;
          int top = rect.top;
          int right = rect.right;
          int bottom = rect.bottom;
          // ARGB_8888 keeps the alpha channel, so transparent areas of the drawable stay
          // transparent.
          bitmap = Bitmap.createBitmap(IconSize, IconSize, Bitmap.Config.ARGB_8888);
          drawable.setBounds(0, 0, IconSize, IconSize);
          Canvas canvas = new Canvas(bitmap);
          drawable.draw(canvas);
          drawable.setBounds(left, top, right, bottom);
        }

        return bitmap;
    }
  }
}
