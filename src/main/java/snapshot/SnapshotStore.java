/*
 * Keeps crash-consistent snapshot state under files/snapshots and seals snapshot bytes with an
 * AES-GCM key held in the Android keystore. Three JSON files carry the state: META holds the
 * account epoch, handoff session and generation, account scope and an epoch-advance flag; JOURNAL
 * records one in-flight commit; POINTER names the current and previous known-good candidate ids
 * with a version. setAccountScope settles the epoch and raises the generation, stageAttempt builds
 * a Candidate from META and POINTER, beginCommit writes JOURNAL, and finishAttempt publishes
 * POINTER before deleting JOURNAL. recover, abandonAttempt and advanceEpoch clear leftovers, and
 * every method re-reads the files instead of caching state.
 */
package snapshot;

import android.content.Context;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.AtomicFile;

import common.EpochPendingState;
import common.FailureBase;
import common.MetaState;
import common.RecoverState;
import common.ScopeState;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import service.AppHolder;
import util.HandoffState;
import util.JournalState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; INSTANCE serves the two instance methods, getOrCreateKey and wrap, while every
 * other method is static and works only through the files and the keystore.
 */
public final class SnapshotStore {
    private static final String TAG = "[w8-snap]";
    /**
     * Key aliases append the integer key version, so version 2 maps to w8_snapshot_key_v2; wrap
     * and unwrap must get the same version, or unwrap reports the key missing or fails the tag
     * check.
     */
    private static final String ALIAS_PREFIX = "w8_snapshot_key_v";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String AAD_PREFIX = "w8snap|v1|";
    /**
     * Wrapped blobs start with this many nonce bytes; wrap refuses any other size because unwrap
     * always slices off the first 12 bytes as the nonce.
     */
    private static final int NONCE_LENGTH = 12;
    /**
     * GCM tag length in bits, i.e. 16 bytes appended to the ciphertext, so a wrapped blob is 12 +
     * plaintext length + 16 bytes, e.g. 28 bytes for an empty plaintext.
     */
    private static final int TAG_LENGTH = 128;
    public static final SnapshotStore INSTANCE = new SnapshotStore();

    /**
     * Returns the entry under the alias when it is a secret key, and otherwise generates a new AES
     * key under that alias. The Android keystore must be loaded with a null parameter before any
     * lookup. Synchronizing on the instance keeps two callers of this method from generating at
     * once; unwrap reads the alias without this lock.
     */
    public synchronized SecretKey getOrCreateKey(int v) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        String alias = ALIAS_PREFIX + v;
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        Key loadedKey = keyStore.getKey(alias, null);
        SecretKey key = loadedKey instanceof SecretKey ? (SecretKey) loadedKey : null;
        if (key != null) {
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
        // Purposes 3 combines encrypt (1) and decrypt (2); the GCM block mode and NoPadding set
        // here must match TRANSFORMATION, or Cipher.init rejects the key.
        generator.init(new KeyGenParameterSpec.Builder(alias, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setUserAuthenticationRequired(false).build());
        return generator.generateKey();
    }

    /**
     * Builds the GCM associated data that binds a blob to its snapshot id, account epoch and key
     * version, so decrypting with any different value fails the tag check. Example: id ab, epoch
     * 7, version 1 gives w8snap|v1|2:ab1:71:1, each field written as its length, a colon and its
     * text. Lengths count Java chars, not UTF-8 bytes.
     */
    public static byte[] aad(long accountEpoch, String snapshotId, int version) {
        StringBuilder sb = new StringBuilder(AAD_PREFIX);
        // length-prefixed fields keep the boundaries unambiguous
        for (String field : CollectionsKt.listOf(snapshotId, String.valueOf(accountEpoch), String.valueOf(version))) {
            sb.append(field.length());
            sb.append(':');
            sb.append(field);
        }
        String it = sb.toString();
        return it.getBytes(Charsets.UTF_8);
    }

    /**
     * Encrypts plaintext under the key for keyAliasVersion, creating that key if absent, and
     * returns the nonce followed by ciphertext and tag in a KeySuccessResult. Before returning, it
     * decrypts the new blob with unwrap and compares bytes, so a blob is only handed out once it
     * has been read back with the same id, epoch and version. Exceptions become results through
     * keystoreFailure instead of propagating.
     */
    public KeyResult wrap(byte[] plaintext, String snapshotId, long accountEpoch, int keyAliasVersion) {
        Object result;
        try {
            SecretKey key = getOrCreateKey(keyAliasVersion);
            if (key == null) {
                return new TransientFailure("key unavailable");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Mode 1 is Cipher.ENCRYPT_MODE; no nonce is supplied, so the provider picks one and
            // getIV below reads it back.
            cipher.init(1, key);
            // The AAD has to be fed before doFinal; unwrap rebuilds it from the same three values.
            cipher.updateAAD(aad(accountEpoch, snapshotId, keyAliasVersion));
            byte[] ciphertext = cipher.doFinal(plaintext);
            byte[] nonce = cipher.getIV();
            if (nonce.length != NONCE_LENGTH) {
                return new TransientFailure("unexpected nonce size " + nonce.length);
            }
            // copyOf sizes the array for nonce plus ciphertext and keeps the nonce in front;
            // arraycopy fills the rest, e.g. 12 + 21 = 33 bytes for a 5-byte plaintext.
            byte[] wrapped = Arrays.copyOf(nonce, nonce.length + ciphertext.length);
            System.arraycopy(ciphertext, 0, wrapped, nonce.length, ciphertext.length);
            // decrypt the fresh blob once to prove it can be read back
            KeyResult selfCheck = unwrap(wrapped, snapshotId, accountEpoch, keyAliasVersion);
            // Key-loss results are returned unchanged so callers see them as permanent; a
            // TransientFailure from the self-check carries no value and falls through to the
            // mismatch result below.
            if (selfCheck instanceof PermanentFailure || selfCheck instanceof KeyMissing) {
                AppHolder.logDebug("[w8-keystore] wrap self-check got permanent failure ⇒ pass through: " + selfCheck);
                return selfCheck;
            }
            KeySuccessResult it = selfCheck instanceof KeySuccessResult ? (KeySuccessResult) selfCheck : null;
            byte[] verificationPlaintext = it != null ? it.value : null;
            try {
                if (verificationPlaintext == null || !Arrays.equals(verificationPlaintext, plaintext)) {
                    return new TransientFailure("self-unwrap verification failed");
                }
            } finally {
                // The decrypted copy is zeroed on both the match and mismatch paths; the caller's
                // plaintext array is not touched.
                if (verificationPlaintext != null) {
                    Arrays.fill(verificationPlaintext, 0, verificationPlaintext.length, (byte) 0);
                }
            }
            result = new KeySuccessResult(wrapped);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // Only a Result.Failure carries an exception; any other result object is already a
        // KeyResult and is returned as it is.
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        return (KeyResult) (failure != null ? keystoreFailure("wrap", failure) : result);
    }

    /**
     * Splits a blob from wrap into its 12-byte nonce and the rest, loads the key by alias without
     * ever creating it, and decrypts with the same AAD. Blobs of 12 bytes or fewer give
     * TransientFailure before the keystore is touched, and a missing alias gives KeyMissing. A
     * tampered blob, or a wrong id, epoch or version, fails GCM verification, which
     * keystoreFailure maps to TransientFailure because it is neither of the two permanent
     * exception types.
     */
    public static KeyResult unwrap(byte[] wrapped, String snapshotId, long accountEpoch, int keyAliasVersion) {
        Object result;
        try {
            if (wrapped.length <= NONCE_LENGTH) {
                return new TransientFailure("wrapped too short: " + wrapped.length);
            }
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            Key loadedKey = keyStore.getKey(ALIAS_PREFIX + keyAliasVersion, null);
            SecretKey key = loadedKey instanceof SecretKey ? (SecretKey) loadedKey : null;
            if (key == null) {
                return new KeyMissing("alias absent: " + ALIAS_PREFIX + keyAliasVersion);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // the nonce is stored in front of the ciphertext
            cipher.init(2, key, new GCMParameterSpec(TAG_LENGTH, wrapped, 0, NONCE_LENGTH));
            cipher.updateAAD(aad(accountEpoch, snapshotId, keyAliasVersion));
            // Decrypts everything after the nonce; the trailing 16 tag bytes are inside this range
            // and are checked by doFinal.
            byte[] bytes = cipher.doFinal(wrapped, NONCE_LENGTH, wrapped.length - NONCE_LENGTH);
            result = new KeySuccessResult(bytes);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        return (KeyResult) (failure != null ? keystoreFailure("unwrap", failure) : result);
    }

    /**
     * Logs every failure, then treats only KeyPermanentlyInvalidatedException and
     * UnrecoverableKeyException, including their subclasses, as permanent. Every other throwable,
     * such as a bad GCM tag or a keystore I/O error, becomes a TransientFailure whose text starts
     * with op, e.g. unwrap followed by the exception.
     */
    public static KeyResult keystoreFailure(String op, Throwable t) {
        AppHolder.logDebug("[w8-keystore] " + op + " failed: " + t);
        if (t instanceof KeyPermanentlyInvalidatedException) {
            return new PermanentFailure("permanently invalidated: " + t);
        }
        if (t instanceof UnrecoverableKeyException) {
            return new PermanentFailure("unrecoverable: " + t);
        }
        return new TransientFailure(op + ": " + t);
    }

    /**
     * Resolves files/snapshots under the application context held by AppHolder; requireNonNull
     * throws NullPointerException when no application is set. The directory is not created here;
     * writeMeta, writeJournal and writePointer call mkdirs before writing.
     */
    public static File snapshotsDir() {
        Context context = AppHolder.application;
        Objects.requireNonNull(context);
        return new File(context.getFilesDir(), "snapshots");
    }

    /**
     * Replaces the file through AtomicFile so an interrupted write leaves the old or the new
     * content, then reads it back and throws IOException unless the bytes match. A write error
     * calls failWrite, which drops the new data and keeps the previous file. A readback failure or
     * mismatch is thrown after finishWrite has committed, so an IOException from here means the
     * file may hold either version.
     */
    public static void writeAtomic(File file, byte[] bytes) throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream fos = atomic.startWrite();
        try {
            fos.write(bytes);
            // Syncs the descriptor so the bytes reach storage before finishWrite swaps the new
            // file in.
            fos.getFD().sync();
            atomic.finishWrite(fos);
        } catch (Exception e2) {
            AppHolder.logDebug("[w8-snap] atomic write failed path=" + file.getPath() + ": " + e2);
            atomic.failWrite(fos);
            throw new IOException("atomic write " + file.getName() + ": " + e2);
        }
        // read the file back to confirm the written bytes
        byte[] readBack;
        try {
            readBack = new AtomicFile(file).readFully();
        } catch (Exception e) {
            AppHolder.logDebug("[w8-snap] atomic write readback failed path=" + file.getPath() + ": " + e);
            throw new IOException("atomic write readback " + file.getName() + ": " + e);
        }
        if (!Arrays.equals(readBack, bytes)) {
            throw new IOException("atomic write verify mismatch " + file.getName());
        }
    }

    /**
     * Accepts 1 to 64 chars, each an ASCII letter or digit, '_' or '-'. A random UUID string, 36
     * chars of hex digits and '-', passes, which is what stageAttempt and the META repair produce.
     * Examples: snap_01-A passes, a.b fails on '.', and an accented letter fails because chars of
     * 128 or more are rejected even when isLetterOrDigit accepts them. A null id throws
     * NullPointerException.
     */
    public static boolean isValidId(String id) {
        if (id.length() <= 0 || id.length() > 64) {
            return false;
        }
        // ASCII letters and digits, '_' and '-' only
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(i);
            if ((!Character.isLetterOrDigit(ch) || ch >= 128) && ch != '_' && ch != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the proof field by field with the request and returns the message for the first
     * mismatch, or null when all six agree. The digest comparison ignores case, so AB12 matches
     * ab12; every other field must be exactly equal. The proof's expiry is compared with the
     * request's accountEpoch and its version with keyAliasVersion.
     */
    public static String verifyProof(Candidate req, CandidateProof proof) {
        if (!Objects.equals(proof.candidateId, req.candidateId)) {
            return "candidate proof id mismatch";
        }
        if (!StringsKt.equals(proof.digest, req.digest, true)) {
            return "candidate proof digest mismatch";
        }
        if (proof.expiry != req.accountEpoch) {
            return "candidate proof epoch mismatch";
        }
        if (proof.version != req.keyAliasVersion) {
            return "candidate proof alias mismatch";
        }
        if (!Objects.equals(proof.handoffSession, req.handoffSession)) {
            return "candidate proof session mismatch";
        }
        if (proof.generation != req.handoffGeneration) {
            return "candidate proof generation mismatch";
        }
        return null;
    }

    /**
     * Returns null when the snapshots directory is absent or holds nothing to report, otherwise a
     * message naming up to eight entries. With includeMeta false a file named META is ignored,
     * e.g. a directory with META and JOURNAL reports only JOURNAL. take(8) does the truncation;
     * the limit of -1 turns off joinToString's own, so no ellipsis is added. Listing errors,
     * including a missing application context, come back as a message rather than being thrown.
     */
    public static String scanResidue(boolean includeMeta) {
        try {
            if (snapshotsDir().exists()) {
                File[] listFiles = snapshotsDir().listFiles();
                if (listFiles == null) {
                    return "cannot enumerate snapshots directory";
                }
                ArrayList<File> residue = new ArrayList<>();
                for (File file : listFiles) {
                    if (includeMeta || !Objects.equals(file.getName(), "META")) {
                        residue.add(file);
                    }
                }
                if (!residue.isEmpty()) {
                    return "META missing/incomplete while state remains: " + CollectionsKt.joinToString(CollectionsKt.take(residue, 8), ",", "", "", -1, "...", file -> ((File) file).getName());
                }
            }
            return null;
        } catch (Exception e) {
            AppHolder.logDebug(TAG + " snapshots directory enumeration failed: " + e);
            return "cannot enumerate snapshots directory: " + e;
        }
    }

    /**
     * Serializes META as UTF-8 JSON and replaces the file with writeAtomic; the mkdirs result is
     * ignored, so a directory that cannot be created shows up as the IOException from the write.
     */
    public static void writeMeta(JSONObject meta) throws IOException {
        snapshotsDir().mkdirs();
        File file = new File(snapshotsDir(), "META");
        String string = meta.toString();
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        writeAtomic(file, bytes);
    }

    /**
     * Reads META and returns it only once it has a complete, valid schema, writing any
     * initialization or repair back to disk as a side effect, so reading can also write. Parse
     * errors give CorruptFailure and other read errors give IoError, both without writing. A
     * JSONException thrown by put escapes unchecked through sneakyThrow.
     */
    public static MetaState readMeta() {
        try {
            MetaState result;
            try {
                String text = readFileText("META");
                try {
                    result = new JsonOk(new JSONObject(text));
                } catch (Exception e4) {
                    AppHolder.logDebug("[w8-snap] meta parse failed: " + e4);
                    result = new CorruptFailure(String.valueOf(e4));
                }
            } catch (FileNotFoundException e) {
                result = Idle.INSTANCE;
            } catch (Exception e2) {
                AppHolder.logDebug("[w8-snap] meta read io failure: " + e2);
                result = new IoError(String.valueOf(e2));
            }
            if (result instanceof CorruptFailure || result instanceof IoError) {
                return result;
            }
            JSONObject mutableMeta;
            if (result instanceof JsonOk) {
                mutableMeta = ((JsonOk) result).json;
            } else {
                if (!(result instanceof Idle)) {
                    return result;
                }
                // a missing META is only created fresh when no other state is left behind
                String corruptDetail = scanResidue(true);
                if (corruptDetail != null) {
                    AppHolder.logDebug(TAG + " refusing META initialization: " + corruptDetail);
                    return new CorruptFailure(corruptDetail);
                }
                mutableMeta = new JSONObject();
            }
            // An existing META missing accountEpoch or handoffGeneration, or with an empty
            // handoffSession, is repaired only when no file other than META remains; otherwise it
            // is reported corrupt. A new or repaired META gets accountEpoch 0, handoffGeneration 0
            // and a random UUID session, e.g. on first launch.
            boolean schemaComplete = mutableMeta.has("accountEpoch") && mutableMeta.has("handoffGeneration");
            String session = mutableMeta.optString("handoffSession");
            if (!schemaComplete || session.length() == 0) {
                String corruptDetail2 = scanResidue(false);
                if (corruptDetail2 != null) {
                    AppHolder.logDebug(TAG + " refusing META schema repair: " + corruptDetail2);
                    return new CorruptFailure(corruptDetail2);
                }
                if (!mutableMeta.has("accountEpoch")) {
                    mutableMeta.put("accountEpoch", 0L);
                }
                if (!mutableMeta.has("handoffGeneration")) {
                    mutableMeta.put("handoffGeneration", 0L);
                }
                String repairedSession = mutableMeta.optString("handoffSession");
                if (repairedSession.length() == 0) {
                    mutableMeta.put("handoffSession", UUID.randomUUID().toString());
                }
                // The repaired object is returned only after it is on disk, so later reads see the
                // same session; a failed write returns IoError.
                try {
                    writeMeta(mutableMeta);
                } catch (Exception e3) {
                    AppHolder.logDebug("[w8-snap] META initialization failed: " + e3);
                    return new IoError("meta initialize: " + e3);
                }
            }
            // optLong falls back to Long.MIN_VALUE for a missing or non-numeric value, which fails
            // the non-negative check below and yields CorruptFailure.
            long accountEpoch = mutableMeta.optLong("accountEpoch", Long.MIN_VALUE);
            long handoffGeneration = mutableMeta.optLong("handoffGeneration", Long.MIN_VALUE);
            String handoffSession = mutableMeta.optString("handoffSession");
            // Only non-negative counters and a session passing isValidId are accepted; a present
            // but invalid session such as a.b is reported corrupt rather than repaired.
            if (accountEpoch >= 0 && handoffGeneration >= 0 && isValidId(handoffSession)) {
                return new JsonOk(mutableMeta);
            }
            AppHolder.logDebug("[w8-snap] META has invalid epoch/generation/session");
            return new CorruptFailure("META has invalid epoch/generation/session");
        } catch (Throwable thrown) {
            // JSONException is a checked exception; sneakyThrow rethrows it and anything else
            // unchanged without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Deadlines are absolute readings of the elapsedRealtime clock, as built by stageAttempt; a
     * deadline equal to the current reading already counts as passed.
     */
    public static boolean deadlinePassed(long deadline) {
        return SystemClock.elapsedRealtime() >= deadline;
    }

    /**
     * Checks a staged Candidate against the files and, if everything still matches, writes JOURNAL
     * with state COMMITTING and returns IdleOutcome. Checks run in order: deadline, ids, no
     * existing journal, readable META, same account epoch, same session and generation, unchanged
     * pointer version, proof. Any existing journal, even one for the same attempt or one marked
     * indeterminate, blocks a new commit until advanceEpoch or abandonAttempt deletes it.
     */
    public static OutcomeRoot beginCommit(Candidate req, CandidateProof proof) {
        if (deadlinePassed(req.deadline)) {
            return Unspecified.INSTANCE;
        }
        // The attempt id travels in snapshotId; it is the UUID stageAttempt generated and is
        // stored as attemptId in the journal.
        if (!isValidId(req.snapshotId)) {
            return new CandidateInvalid2("bad attemptId");
        }
        if (!isValidId(req.candidateId)) {
            return new CandidateInvalid2("bad candidateId: " + req.candidateId);
        }
        JournalState journalState = readJournal();
        if (!(journalState instanceof NotFoundState)) {
            if (journalState instanceof CorruptState) {
                return new IoFailure3("journal unreadable: " + ((CorruptState) journalState).reason);
            }
            if (journalState instanceof IoFailure2) {
                return new IoFailure3("journal io failure: " + ((IoFailure2) journalState).reason);
            }
            if (journalState instanceof OkJson) {
                JSONObject in = ((OkJson) journalState).json;
                return new IoFailure3("attempt in flight: " + in.optString("attemptId") + (in.optBoolean("indeterminate", false) ? " (indeterminate; retained as evidence, W8 off until logout)" : ""));
            }
            throw new NoWhenBranchMatchedException();
        }
        MetaState metaState = readMeta();
        if (!(metaState instanceof JsonOk)) {
            if (metaState instanceof Idle) {
                return new IoFailure3("meta missing");
            }
            if (metaState instanceof CorruptFailure) {
                return new IoFailure3(((CorruptFailure) metaState).reason);
            }
            if (metaState instanceof IoError) {
                return new IoFailure3(((IoError) metaState).reason);
            }
            throw new NoWhenBranchMatchedException();
        }
        JSONObject meta = ((JsonOk) metaState).json;
        long storedEpoch = meta.optLong("accountEpoch", Long.MIN_VALUE);
        // storedEpoch is returned so the caller learns the current one, e.g. a request for epoch 3
        // after an account switch moved META to 4 returns StaleEpoch2(4).
        if (req.accountEpoch != storedEpoch) {
            return new StaleEpoch2(storedEpoch);
        }
        String storedSession = meta.optString("handoffSession");
        long storedGeneration = meta.optLong("handoffGeneration", Long.MIN_VALUE);
        // Each setAccountScope call raises handoffGeneration, so a Candidate staged before the
        // latest call fails here.
        if (!Objects.equals(req.handoffSession, storedSession) || req.handoffGeneration != storedGeneration) {
            return new CandidateInvalid2("stale handoff session/generation");
        }
        Long currentVersion = null;
        FailureBase pointerState = readPointer();
        if (pointerState instanceof PointerOk) {
            currentVersion = ((PointerOk) pointerState).pointer.pointerVersion;
        } else if (!(pointerState instanceof CommittedState)) {
            if (pointerState instanceof PointerCorrupt) {
                return new IoFailure3("pointer corrupt");
            }
            if (pointerState instanceof StorageFailure) {
                return new IoFailure3(((StorageFailure) pointerState).reason);
            }
            throw new NoWhenBranchMatchedException();
        }
        // req.expiry holds the pointer version stageAttempt saw, or null when there was no
        // POINTER. Example: staged at version 4 while another commit published 5 gives
        // PointerMismatch(5); staged with no pointer and still none matches because both are null.
        if (!Objects.equals(req.expiry, currentVersion)) {
            return new PointerMismatch(currentVersion);
        }
        String err = verifyProof(req, proof);
        if (err != null) {
            return new CandidateInvalid2(err);
        }
        // Checked again right before the write because the reads above take time; the journal is
        // written only while the deadline still lies ahead.
        if (deadlinePassed(req.deadline)) {
            return Unspecified.INSTANCE;
        }
        try {
            // The journal records everything finishAttempt and parseRequest need to re-check the
            // attempt later; a null expected version is stored as -1 and read back as null.
            JSONObject it = new JSONObject().put("state", "COMMITTING").put("attemptId", req.snapshotId).put("candidateId", req.candidateId).put("digest", req.digest).put("accountEpoch", req.accountEpoch).put("keyAliasVersion", req.keyAliasVersion).put("handoffSession", req.handoffSession).put("handoffGeneration", req.handoffGeneration).put("expectedPointerVersion", req.expiry != null ? req.expiry.longValue() : -1L).put("absoluteDeadlineMs", req.deadline);
            writeJournal(it);
            return IdleOutcome.INSTANCE;
        } catch (Exception e) {
            AppHolder.logDebug(TAG + " begin journal write failed attempt=" + req.snapshotId + " candidate=" + req.candidateId + " epoch=" + req.accountEpoch + ": " + e);
            DeleteResult deleteR = deleteJournal();
            if (deleteR instanceof DeleteSucceeded) {
                return new IoFailure3("journal write: " + e);
            }
            if (deleteR instanceof FailedResult) {
                String cleanupErr = ((FailedResult) deleteR).reason;
                AppHolder.logDebug(TAG + " begin=cleanupPending attempt=" + req.snapshotId + " cleanup failed: " + cleanupErr);
                return new CleanupPending2(req.snapshotId, "journal write: " + e + "; cleanup failed: " + cleanupErr);
            }
            throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Settles the journaled attempt named by attemptId according to disposition. Indeterminate
     * marks and keeps the journal, NotConsumed deletes it, and any other disposition tries to
     * publish: before the journal's deadline, with a fresh proof and the same epoch, session,
     * generation and pointer version as recorded, it writes a new POINTER and then deletes
     * JOURNAL. Past the deadline nothing is published and the journal stays.
     */
    public static SnapshotValue finishAttempt(String attemptId, ConsumeState disposition, CandidateProof proof) {
        try {
            JournalState journalState = readJournal();
            if (journalState instanceof OkJson) {
                JSONObject in = ((OkJson) journalState).json;
                if (Objects.equals(in.optString("attemptId"), attemptId)) {
                    // IndeterminateRetained is returned whether or not the mark was written; the
                    // journal stays either way, which keeps beginCommit refusing.
                    if (disposition == ConsumeState.Indeterminate) {
                        DeleteResult markR = markIndeterminate(attemptId);
                        AppHolder.logDebug(TAG + " finish=indeterminate attempt=" + attemptId + " journal kept (marked=" + (markR instanceof DeleteSucceeded) + "); must fall back to legacy");
                        return new IndeterminateRetained();
                    }
                    if (disposition == ConsumeState.NotConsumed) {
                        DeleteResult deleteR = deleteJournal();
                        if (deleteR instanceof DeleteSucceeded) {
                            return CandidateNone.INSTANCE;
                        }
                        if (deleteR instanceof FailedResult) {
                            return new RolledBackCleanupPending(((FailedResult) deleteR).reason);
                        }
                        throw new NoWhenBranchMatchedException();
                    }
                    long journalDeadline = in.optLong("absoluteDeadlineMs", Long.MAX_VALUE);
                    if (!deadlinePassed(journalDeadline)) {
                        if (proof == null) {
                            return new CandidateInvalid("fresh candidate proof required");
                        }
                        MetaState metaState = readMeta();
                        if (!(metaState instanceof JsonOk)) {
                            if (metaState instanceof Idle) {
                                return new IoFailure("meta missing");
                            }
                            if (metaState instanceof CorruptFailure) {
                                return new IoFailure(((CorruptFailure) metaState).reason);
                            }
                            if (metaState instanceof IoError) {
                                return new IoFailure(((IoError) metaState).reason);
                            }
                            throw new NoWhenBranchMatchedException();
                        }
                        JSONObject meta = ((JsonOk) metaState).json;
                        // The comparisons use the journal's recorded values, so any change to META
                        // since beginCommit rejects the publish.
                        long journalEpoch = in.optLong("accountEpoch", Long.MIN_VALUE);
                        long storedEpoch = meta.optLong("accountEpoch", Long.MIN_VALUE);
                        if (journalEpoch != storedEpoch) {
                            return new StaleEpoch(storedEpoch);
                        }
                        String storedSession = meta.optString("handoffSession");
                        long storedGeneration = meta.optLong("handoffGeneration", Long.MIN_VALUE);
                        if (!Objects.equals(in.optString("handoffSession"), storedSession) || in.optLong("handoffGeneration", Long.MIN_VALUE) != storedGeneration) {
                            return new CandidateInvalid("stale handoff session/generation");
                        }
                        // The Candidate rebuilt from the journal takes the place of the original
                        // request, so the proof must still match what beginCommit recorded.
                        String err = verifyProof(parseRequest(in), proof);
                        if (err != null) {
                            return new CandidateInvalid(err);
                        }
                        // -1 means no pointer was expected; it is mapped to null below so it
                        // matches an absent POINTER.
                        long wantedVersion = in.optLong("expectedPointerVersion", -1L);
                        FailureBase pointerState = readPointer();
                        SnapshotPointer cur = null;
                        Long currentVersion = null;
                        if (pointerState instanceof PointerOk) {
                            cur = ((PointerOk) pointerState).pointer;
                            currentVersion = cur.pointerVersion;
                        } else if (!(pointerState instanceof CommittedState)) {
                            if (pointerState instanceof PointerCorrupt) {
                                return new IoFailure("pointer corrupt");
                            }
                            if (pointerState instanceof StorageFailure) {
                                return new IoFailure(((StorageFailure) pointerState).reason);
                            }
                            throw new NoWhenBranchMatchedException();
                        }
                        // A publish since beginCommit changes the version and returns
                        // PointerChanged with the version now on disk.
                        if (!Objects.equals(currentVersion, wantedVersion < 0 ? null : Long.valueOf(wantedVersion))) {
                            return new PointerChanged(currentVersion);
                        }
                        if (!deadlinePassed(in.optLong("absoluteDeadlineMs", Long.MIN_VALUE))) {
                            // Versions start at 1 when no pointer exists and otherwise grow by
                            // one, e.g. 4 becomes 5; readPointer rejects 0 or less.
                            long newVersion = (currentVersion != null ? currentVersion.longValue() : 0L) + 1;
                            // Only a pointer from the current epoch hands its current id on as the
                            // new previous known-good; a pointer from an older epoch has both ids
                            // displaced. Example: current A, previous B, same epoch, candidate C
                            // gives previous A and displaced [B]; with an older epoch it gives
                            // previous null and displaced [A, B].
                            boolean sameEpochPointer = cur != null && cur.accountEpoch == storedEpoch;
                            String previousKnownGood = sameEpochPointer ? cur.currentId : null;
                            ArrayList<String> displaced = new ArrayList<>();
                            if (cur != null) {
                                if (!sameEpochPointer) {
                                    displaced.add(cur.currentId);
                                }
                                String displacedPrevious = cur.previousKnownGoodId;
                                if (displacedPrevious != null) {
                                    displaced.add(displacedPrevious);
                                }
                            }
                            String candidateId = in.getString("candidateId");
                            // compact in place, dropping the new current id and the retained previous id
                            int index = 0;
                            int lastIndex = CollectionsKt.getLastIndex(displaced);
                            if (lastIndex >= 0) {
                                int kept = 0;
                                while (true) {
                                    String item = displaced.get(index);
                                    if (!item.equals(candidateId) && !item.equals(previousKnownGood)) {
                                        if (kept != index) {
                                            displaced.set(kept, item);
                                        }
                                        kept++;
                                    }
                                    if (index == lastIndex) {
                                        // index ends as the number of kept entries; for [A, B]
                                        // with candidate B and no previous id, A moves to slot 0
                                        // and index becomes 1.
                                        index = kept;
                                        break;
                                    }
                                    index++;
                                }
                            }
                            // Removes the stale tail from the last slot down to index, so
                            // displaced holds exactly the kept ids; an empty list skips both
                            // loops.
                            if (index < displaced.size()) {
                                int last = CollectionsKt.getLastIndex(displaced);
                                if (index <= last) {
                                    while (true) {
                                        displaced.remove(last);
                                        if (last == index) {
                                            break;
                                        }
                                        last--;
                                    }
                                }
                            }
                            try {
                                String it = in.getString("candidateId");
                                long newGeneration = in.optLong("handoffGeneration", 0L);
                                // The new pointer records the journal's epoch, equal to META's by
                                // the earlier check, and the journal's generation.
                                SnapshotPointer next = new SnapshotPointer(it, previousKnownGood, newVersion, journalEpoch, newGeneration);
                                // The pointer is written before the journal is deleted; if the
                                // process stops in between, recover finds a journal whose
                                // candidate is already the current pointer and only deletes the
                                // journal.
                                writePointer(next);
                                DeleteResult deleteR2 = deleteJournal();
                                if (deleteR2 instanceof DeleteSucceeded) {
                                    return new Published(newVersion, displaced);
                                }
                                if (deleteR2 instanceof FailedResult) {
                                    // The pointer is already published here; only the journal
                                    // cleanup is outstanding, and the displaced ids are still
                                    // reported.
                                    return new PublishedCleanupPending(newVersion, ((FailedResult) deleteR2).reason, displaced);
                                }
                                throw new NoWhenBranchMatchedException();
                            } catch (Exception e) {
                                AppHolder.logDebug(TAG + " pointer publish failed attempt=" + in.optString("attemptId") + " candidate=" + in.optString("candidateId") + " epoch=" + journalEpoch + ": " + e);
                                return new IoFailure("publish: " + e);
                            }
                        }
                    }
                    // Reached only when one of the two deadline checks finds the deadline passed;
                    // the journal is not deleted.
                    return CandidateMissing.INSTANCE;
                }
            } else if (!(journalState instanceof NotFoundState)) {
                if (journalState instanceof CorruptState) {
                    return new IoFailure("journal unreadable: " + ((CorruptState) journalState).reason);
                }
                if (!(journalState instanceof IoFailure2)) {
                    throw new NoWhenBranchMatchedException();
                }
                return new IoFailure("journal io failure: " + ((IoFailure2) journalState).reason);
            }
            // No journal, or a journal for another attempt, returns this without touching any
            // file.
            return CandidateAbsent.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void writeJournal(JSONObject journal) throws IOException {
        snapshotsDir().mkdirs();
        File file = new File(snapshotsDir(), "JOURNAL");
        String string = journal.toString();
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        writeAtomic(file, bytes);
    }

    /**
     * Maps JOURNAL to NotFoundState when absent, IoFailure2 on other read errors, CorruptState
     * when it is not a JSON object, and OkJson otherwise; nothing beyond parsing is validated.
     */
    public static JournalState readJournal() {
        String text;
        try {
            text = readFileText("JOURNAL");
        } catch (FileNotFoundException e2) {
            return NotFoundState.INSTANCE;
        } catch (Exception e3) {
            AppHolder.logDebug("[w8-snap] journal read io failure: " + e3);
            return new IoFailure2(String.valueOf(e3));
        }
        try {
            return new OkJson(new JSONObject(text));
        } catch (Exception e) {
            AppHolder.logDebug("[w8-snap] journal parse failed: " + e);
            return new CorruptState(String.valueOf(e));
        }
    }

    /**
     * Deletes JOURNAL and reads it back; only FileNotFoundException from that read counts as
     * DeleteSucceeded. A journal still readable, or any other read or delete error, gives
     * FailedResult, so callers never report a cleanup they cannot confirm.
     */
    public static DeleteResult deleteJournal() {
        DeleteResult result;
        try {
            new AtomicFile(new File(snapshotsDir(), "JOURNAL")).delete();
            // the delete only counts once the journal can no longer be read
            try {
                readFileText("JOURNAL");
                AppHolder.logDebug("[w8-snap] journal readable after delete");
                result = new FailedResult("journal still readable after delete");
            } catch (FileNotFoundException e) {
                result = DeleteSucceeded.INSTANCE;
            } catch (Exception e) {
                AppHolder.logDebug("[w8-snap] journal delete verification failed: " + e);
                result = new FailedResult("journal delete verification: " + e);
            }
        } catch (Exception e) {
            AppHolder.logDebug("[w8-snap] journal clear failed: " + e);
            result = new FailedResult(String.valueOf(e));
        }
        return result;
    }

    /**
     * Sets indeterminate true in the journal for attemptId and rewrites it, using DeleteSucceeded
     * as the success value. A journal for another attempt, a missing or unreadable journal, or a
     * failed write gives FailedResult. A marked journal makes recover report retained evidence,
     * and beginCommit keeps refusing while it exists.
     */
    public static DeleteResult markIndeterminate(String attemptId) {
        try {
            JournalState journalState = readJournal();
            if (journalState instanceof OkJson) {
                JSONObject in = ((OkJson) journalState).json;
                if (!Objects.equals(in.optString("attemptId"), attemptId)) {
                    return new FailedResult("attempt mismatch");
                }
                // put changes the parsed object in place and returns it, so marked and in are the
                // same object.
                JSONObject marked = in.put("indeterminate", true);
                try {
                    writeJournal(marked);
                    return DeleteSucceeded.INSTANCE;
                } catch (Exception e) {
                    AppHolder.logDebug("[w8-snap] mark indeterminate failed: " + e);
                    return new FailedResult("write: " + e);
                }
            }
            if (journalState instanceof NotFoundState) {
                return new FailedResult("journal missing");
            }
            if (journalState instanceof CorruptState) {
                return new FailedResult(((CorruptState) journalState).reason);
            }
            if (journalState instanceof IoFailure2) {
                return new FailedResult(((IoFailure2) journalState).reason);
            }
            throw new NoWhenBranchMatchedException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rebuilds a Candidate from journal JSON in the constructor order stageAttempt uses. Missing
     * numeric fields become Long.MIN_VALUE or Integer.MIN_VALUE and missing strings become empty,
     * so an incomplete journal yields values that differ from any non-negative counter or
     * non-empty id.
     */
    public static Candidate parseRequest(JSONObject in) {
        String snapshotId = in.optString("attemptId");
        String candidateId = in.optString("candidateId");
        String digest = in.optString("digest");
        long accountEpoch = in.optLong("accountEpoch", Long.MIN_VALUE);
        int keyAliasVersion = in.optInt("keyAliasVersion", Integer.MIN_VALUE);
        String handoffSession = in.optString("handoffSession");
        long storedPointerVersion = in.optLong("expectedPointerVersion", -1L);
        // a negative stored version means no pointer was expected
        Long expectedPointerVersion = storedPointerVersion < 0 ? null : Long.valueOf(storedPointerVersion);
        long handoffGeneration = in.optLong("handoffGeneration", Long.MIN_VALUE);
        long deadline = in.optLong("absoluteDeadlineMs", Long.MIN_VALUE);
        return new Candidate(snapshotId, candidateId, digest, accountEpoch, keyAliasVersion, handoffSession, expectedPointerVersion, handoffGeneration, deadline);
    }

    /**
     * Reads the whole named file under the snapshots directory as UTF-8 through AtomicFile; the
     * FileNotFoundException for an absent file is what the readers turn into their not-found
     * states.
     */
    public static String readFileText(String name) throws IOException {
        byte[] bytes = new AtomicFile(new File(snapshotsDir(), name)).readFully();
        return new String(bytes, Charsets.UTF_8);
    }

    /**
     * A null previous id is written as JSON null so readPointer's isNull check restores it as
     * null.
     */
    public static void writePointer(SnapshotPointer pointer) throws IOException, JSONException {
        snapshotsDir().mkdirs();
        JSONObject json = new JSONObject().put("currentId", pointer.currentId).put("previousKnownGoodId", pointer.previousKnownGoodId != null ? pointer.previousKnownGoodId : JSONObject.NULL).put("pointerVersion", pointer.pointerVersion).put("accountEpoch", pointer.accountEpoch).put("handoffGeneration", pointer.handoffGeneration);
        File file = new File(snapshotsDir(), "POINTER");
        String string = json.toString();
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        writeAtomic(file, bytes);
    }

    /**
     * Returns CommittedState when POINTER is absent, StorageFailure on other read errors, and
     * PointerCorrupt for any parse error, missing field or failed check. A valid pointer needs ids
     * passing isValidId, a pointerVersion of at least 1 and a non-negative epoch and generation;
     * pointerVersion 0, for instance, is corrupt.
     */
    public static FailureBase readPointer() {
        String text;
        try {
            text = readFileText("POINTER");
        } catch (FileNotFoundException e2) {
            return CommittedState.INSTANCE;
        } catch (Exception e3) {
            AppHolder.logDebug("[w8-snap] pointer read io failure: " + e3);
            return new StorageFailure(String.valueOf(e3));
        }
        SnapshotPointer parsed = null;
        try {
            JSONObject it = new JSONObject(text);
            String currentId = it.getString("currentId");
            String previousKnownGoodId = it.isNull("previousKnownGoodId") ? null : it.getString("previousKnownGoodId");
            if (!isValidId(currentId) || (previousKnownGoodId != null && !isValidId(previousKnownGoodId)) || it.getLong("pointerVersion") <= 0 || it.getLong("accountEpoch") < 0 || it.getLong("handoffGeneration") < 0) {
                throw new IllegalArgumentException("pointer contains invalid identity/counters");
            }
            parsed = new SnapshotPointer(currentId, previousKnownGoodId, it.getLong("pointerVersion"), it.getLong("accountEpoch"), it.getLong("handoffGeneration"));
        } catch (Exception e) {
            // Parse and validation errors are only logged; the caller sees PointerCorrupt without
            // the reason.
            AppHolder.logDebug("[w8-snap] pointer parse failed: " + e);
        }
        return parsed != null ? new PointerOk(parsed) : PointerCorrupt.INSTANCE;
    }

    /**
     * Returns the id when no pointer references it, and null for a null or empty id, for the
     * pointer's current or previous known-good id, and when POINTER is corrupt or unreadable,
     * since then ownership cannot be decided. Example: pointer A with previous B gives C for id C
     * and null for id B; with no POINTER any non-empty id is returned.
     */
    public static String orphanCandidate(String recoveredCandidate) {
        if (recoveredCandidate == null || recoveredCandidate.length() == 0) {
            return null;
        }
        FailureBase pointerState = readPointer();
        SnapshotPointer cur;
        if (pointerState instanceof PointerOk) {
            cur = ((PointerOk) pointerState).pointer;
        } else if (pointerState instanceof CommittedState) {
            cur = null;
        } else {
            if (!(pointerState instanceof PointerCorrupt) && !(pointerState instanceof StorageFailure)) {
                throw new NoWhenBranchMatchedException();
            }
            return null;
        }
        // a candidate still referenced by the pointer is not an orphan
        if (cur == null || (!cur.currentId.equals(recoveredCandidate) && !Objects.equals(cur.previousKnownGoodId, recoveredCandidate))) {
            return recoveredCandidate;
        }
        return null;
    }

    /**
     * Classifies a leftover journal against META's epoch and either clears it or reports why
     * staging stays blocked. No journal gives EmptyOutcome. A journal from an older epoch is
     * deleted, and RecoveredOutcome carries the pointer if it belongs to the current epoch plus
     * the journal's candidate if it is now an orphan. An indeterminate journal blocks. Any other
     * journal, unreadable or from the current or a later epoch, blocks unless the pointer already
     * published its candidate.
     */
    public static ReclaimOutcome recover() {
        RecoverState outgoing;
        JournalState journalState = readJournal();
        ReclaimQueryResult epochRes = readEpochState();
        if (epochRes instanceof OkReclaimable) {
            long localEpoch = ((OkReclaimable) epochRes).value;
            String attempt = null;
            if (journalState instanceof NotFoundState) {
                outgoing = EmptyState.INSTANCE;
            } else if (journalState instanceof CorruptState) {
                outgoing = new Pending("unreadable: " + ((CorruptState) journalState).reason);
            } else if (journalState instanceof IoFailure2) {
                outgoing = new Pending("io failure: " + ((IoFailure2) journalState).reason);
            } else if (journalState instanceof OkJson) {
                JSONObject in = ((OkJson) journalState).json;
                if (!in.has("accountEpoch")) {
                    outgoing = new Pending("no accountEpoch");
                } else {
                    long journalEpoch = in.optLong("accountEpoch", Long.MIN_VALUE);
                    // The optLong fallback singles out a present but non-numeric accountEpoch.
                    if (journalEpoch == Long.MIN_VALUE) {
                        outgoing = new Pending("bad accountEpoch");
                    } else if (journalEpoch < localEpoch) {
                        outgoing = new Stale(journalEpoch);
                    } else if (in.optBoolean("indeterminate", false)) {
                        String it = in.optString("attemptId", "<none>");
                        outgoing = new Overwritable(it);
                    } else {
                        String it2 = in.optString("attemptId", "<none>");
                        outgoing = new Pending(it2);
                    }
                }
            } else {
                throw new NoWhenBranchMatchedException();
            }
            RecoverState out = outgoing;
            if (out instanceof EmptyState) {
                return EmptyOutcome.INSTANCE;
            }
            if (out instanceof Overwritable) {
                String excludeAttempt = ((Overwritable) out).attemptId;
                AppHolder.logDebug(TAG + " recover: attempt " + excludeAttempt + " 结局不明,保留为证据;begin 会一直拒绝它,本进程应停止 staging 并退 legacy");
                return new BlockedOutcome("indeterminate residue retained; begin will keep rejecting", excludeAttempt);
            }
            if (out instanceof Stale) {
                // Empty ids become null; orphanCandidate returns null for them and the blocked
                // outcome then names no attempt.
                String staleCand = journalState instanceof OkJson ? ((OkJson) journalState).json.optString("candidateId") : null;
                if (staleCand == null || staleCand.length() <= 0) {
                    staleCand = null;
                }
                String staleAttempt = journalState instanceof OkJson ? ((OkJson) journalState).json.optString("attemptId") : null;
                if (staleAttempt == null || staleAttempt.length() <= 0) {
                    staleAttempt = null;
                }
                DeleteResult deleteR = deleteJournal();
                if (deleteR instanceof DeleteSucceeded) {
                    FailureBase pointerState = readPointer();
                    SnapshotPointer current = pointerState instanceof PointerOk ? ((PointerOk) pointerState).pointer : null;
                    // A pointer from another epoch is left out of the result but POINTER itself is
                    // not changed.
                    return new RecoveredOutcome((current != null && current.accountEpoch == localEpoch) ? current : null, orphanCandidate(staleCand));
                }
                if (deleteR instanceof FailedResult) {
                    return new BlockedOutcome("stale journal cleanup failed: " + ((FailedResult) deleteR).reason, staleAttempt);
                }
                throw new NoWhenBranchMatchedException();
            }
            if (out instanceof Pending) {
                String candidate = journalState instanceof OkJson ? ((OkJson) journalState).json.optString("candidateId") : null;
                Long journalGeneration = journalState instanceof OkJson ? Long.valueOf(((OkJson) journalState).json.optLong("handoffGeneration", Long.MIN_VALUE)) : null;
                FailureBase pointerState2 = readPointer();
                SnapshotPointer current2 = pointerState2 instanceof PointerOk ? ((PointerOk) pointerState2).pointer : null;
                // the pointer already shows this attempt as published, so only the journal is left over
                if (candidate != null && candidate.length() > 0 && current2 != null && current2.currentId.equals(candidate) && current2.accountEpoch == localEpoch && journalGeneration != null && current2.handoffGeneration == journalGeneration.longValue()) {
                    DeleteResult deleteR2 = deleteJournal();
                    if (deleteR2 instanceof DeleteSucceeded) {
                        return new RecoveredOutcome(current2, null);
                    }
                    if (deleteR2 instanceof FailedResult) {
                        String detail = "published journal cleanup failed: " + ((FailedResult) deleteR2).reason;
                        if (journalState instanceof OkJson) {
                            String it3 = ((OkJson) journalState).json.optString("attemptId");
                            if (it3 != null && it3.length() > 0) {
                                attempt = it3;
                            }
                        }
                        return new BlockedOutcome(detail, attempt);
                    }
                    throw new NoWhenBranchMatchedException();
                }
                // The Pending detail is the attempt id or the reason the journal could not be
                // used, e.g. pending attempt no accountEpoch.
                String str = "pending attempt " + ((Pending) out).detail;
                if (journalState instanceof OkJson) {
                    String it4 = ((OkJson) journalState).json.optString("attemptId");
                    if (it4 != null && it4.length() > 0) {
                        attempt = it4;
                    }
                }
                return new BlockedOutcome(str, attempt);
            }
            throw new NoWhenBranchMatchedException();
        }
        // Without a readable META nothing is classified and the journal is left alone.
        if (epochRes instanceof UnavailableResult) {
            return new BlockedOutcome("account epoch unreadable: " + ((UnavailableResult) epochRes).reason, null);
        }
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Wraps META's accountEpoch as OkReclaimable with no orphan id; any META failure becomes
     * UnavailableResult with its reason.
     */
    public static ReclaimQueryResult readEpochState() {
        MetaState metaState = readMeta();
        if (metaState instanceof JsonOk) {
            return new OkReclaimable(null, ((JsonOk) metaState).json.optLong("accountEpoch", 0L));
        }
        if (metaState instanceof Idle) {
            return new UnavailableResult("meta missing");
        }
        if (metaState instanceof CorruptFailure) {
            return new UnavailableResult(((CorruptFailure) metaState).reason);
        }
        if (metaState instanceof IoError) {
            return new UnavailableResult(((IoError) metaState).reason);
        }
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Raises META's accountEpoch by one in two writes: first epochAdvancePending true, then the
     * new epoch with the flag false. If the process stops between them the flag stays on disk, and
     * setAccountScope calls this again, which skips the mark and finishes the increment. Example:
     * epoch 3 is written as 3 with the flag, then as 4 without it. Afterwards any journal,
     * whatever its epoch or state, is deleted and its candidate reported if now an orphan.
     */
    public static ReclaimQueryResult advanceEpoch() {
        try {
            MetaState metaState = readMeta();
            if (metaState instanceof JsonOk) {
                JSONObject meta = ((JsonOk) metaState).json;
                long current = meta.optLong("accountEpoch", Long.MIN_VALUE);
                // Long.MAX_VALUE is refused so current + 1 cannot overflow into a negative epoch
                // that readMeta would reject.
                if (current < 0 || current == Long.MAX_VALUE) {
                    return new UnavailableResult("invalid accountEpoch");
                }
                // mark the advance first so an interrupted advance is finished later
                if (!meta.optBoolean("epochAdvancePending", false)) {
                    meta.put("epochAdvancePending", true);
                    try {
                        writeMeta(meta);
                    } catch (Exception e) {
                        AppHolder.logDebug("[w8-snap] epoch pending mark failed: " + e);
                        return new UnavailableResult("pending mark: " + e);
                    }
                }
                long next = current + 1;
                // meta is the object marked above, so this single write sets the new epoch and
                // clears the flag together.
                meta.put("accountEpoch", next).put("epochAdvancePending", false);
                try {
                    writeMeta(meta);
                    JournalState journalState = readJournal();
                    OkJson okJn = journalState instanceof OkJson ? (OkJson) journalState : null;
                    String journalCandidate = okJn != null ? okJn.json.optString("candidateId") : null;
                    if (journalCandidate == null || journalCandidate.length() <= 0) {
                        journalCandidate = null;
                    }
                    // A failed journal delete is only logged; the advance still succeeds, with no
                    // orphan reported.
                    DeleteResult deleteR = deleteJournal();
                    String orphan = null;
                    if (deleteR instanceof DeleteSucceeded) {
                        orphan = orphanCandidate(journalCandidate);
                    } else if (deleteR instanceof FailedResult) {
                        AppHolder.logDebug(TAG + " epoch advanced to " + next + " but journal cleanup pending: " + ((FailedResult) deleteR).reason);
                    } else {
                        throw new NoWhenBranchMatchedException();
                    }
                    return new OkReclaimable(orphan, next);
                } catch (Exception e2) {
                    AppHolder.logDebug(TAG + " meta epoch write failed: " + e2);
                    return new UnavailableResult("meta write: " + e2);
                }
            }
            if (metaState instanceof Idle) {
                return new UnavailableResult("meta missing");
            }
            if (metaState instanceof CorruptFailure) {
                return new UnavailableResult(((CorruptFailure) metaState).reason);
            }
            if (metaState instanceof IoError) {
                return new UnavailableResult(((IoError) metaState).reason);
            }
            throw new NoWhenBranchMatchedException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Binds META to the account scope and returns the epoch, a newly raised handoff generation and
     * the session for staging. A different stored scope, or no stored scope while files other than
     * META exist, advances the epoch before the new scope is written; a leftover
     * epochAdvancePending flag is settled next. Each successful call raises handoffGeneration by
     * one, e.g. 2 to 3, so Candidates staged earlier fail beginCommit and finishAttempt.
     */
    public static AccountState setAccountScope(String scope) {
        try {
            if (scope == null || scope.length() == 0) {
                return new UnavailableState("account scope unavailable");
            }
            MetaState scopeRes = readMeta();
            ScopeState scopeState;
            if (scopeRes instanceof JsonOk) {
                String it = ((JsonOk) scopeRes).json.optString("accountScope");
                scopeState = new ScopeOk(it.length() > 0 ? it : null);
            } else if (scopeRes instanceof Idle) {
                scopeState = new ScopeOk(null);
            } else if (scopeRes instanceof CorruptFailure) {
                scopeState = new ScopeUnreadable(((CorruptFailure) scopeRes).reason);
            } else {
                if (!(scopeRes instanceof IoError)) {
                    throw new NoWhenBranchMatchedException();
                }
                scopeState = new ScopeUnreadable(((IoError) scopeRes).reason);
            }
            if (scopeState instanceof ScopeUnreadable) {
                return new UnavailableState("scope unreadable: " + ((ScopeUnreadable) scopeState).reason);
            }
            if (!(scopeState instanceof ScopeOk)) {
                throw new NoWhenBranchMatchedException();
            }
            String stored = ((ScopeOk) scopeState).accountScope;
            if (!Objects.equals(stored, scope)) {
                // a new account, or an unknown owner of leftover state, starts a new epoch
                boolean shouldAdvance = stored == null && scanResidue(false) != null;
                if (stored != null || shouldAdvance) {
                    ReclaimQueryResult epochRes = advanceEpoch();
                    if (epochRes instanceof OkReclaimable) {
                        AppHolder.logDebug(TAG + " account scope changed -> epoch=" + ((OkReclaimable) epochRes).value);
                    } else {
                        if (!(epochRes instanceof UnavailableResult)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        return new UnavailableState("scope changed but epoch advance failed: " + ((UnavailableResult) epochRes).reason);
                    }
                }
                // META is read again after the advance so the scope is written onto the advanced
                // content rather than the copy read before it.
                MetaState writeRes = readMeta();
                DeleteResult scopeWrite;
                if (writeRes instanceof JsonOk) {
                    JSONObject json = ((JsonOk) writeRes).json;
                    json.put("accountScope", scope);
                    try {
                        writeMeta(json);
                        scopeWrite = DeleteSucceeded.INSTANCE;
                    } catch (Exception e) {
                        AppHolder.logDebug(TAG + " account scope write failed: " + e);
                        scopeWrite = new FailedResult("scope write: " + e);
                    }
                } else if (writeRes instanceof Idle) {
                    scopeWrite = new FailedResult("meta missing");
                } else if (writeRes instanceof CorruptFailure) {
                    scopeWrite = new FailedResult(((CorruptFailure) writeRes).reason);
                } else {
                    if (!(writeRes instanceof IoError)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    scopeWrite = new FailedResult(((IoError) writeRes).reason);
                }
                if (!(scopeWrite instanceof DeleteSucceeded)) {
                    if (!(scopeWrite instanceof FailedResult)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    return new UnavailableState("scope write: " + ((FailedResult) scopeWrite).reason);
                }
            }
            // Read after the scope write so a flag left by an earlier interrupted advance is
            // settled before any staging.
            MetaState pendingRes = readMeta();
            EpochPendingState pendingState;
            if (pendingRes instanceof JsonOk) {
                pendingState = new EpochOk(((JsonOk) pendingRes).json.optBoolean("epochAdvancePending", false));
            } else if (pendingRes instanceof Idle) {
                pendingState = new EpochOk(false);
            } else if (pendingRes instanceof CorruptFailure) {
                pendingState = new EpochUnreadable(((CorruptFailure) pendingRes).reason);
            } else {
                if (!(pendingRes instanceof IoError)) {
                    throw new NoWhenBranchMatchedException();
                }
                pendingState = new EpochUnreadable(((IoError) pendingRes).reason);
            }
            if (pendingState instanceof EpochOk) {
                if (((EpochOk) pendingState).pending) {
                    // advanceEpoch finds the flag already set and goes straight to the increment.
                    ReclaimQueryResult pendingAdvance = advanceEpoch();
                    if (pendingAdvance instanceof OkReclaimable) {
                        AppHolder.logDebug(TAG + " settled pending account boundary before staging: epoch=" + ((OkReclaimable) pendingAdvance).value);
                    } else {
                        if (!(pendingAdvance instanceof UnavailableResult)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        return new UnavailableState("epoch advance pending: " + ((UnavailableResult) pendingAdvance).reason);
                    }
                }
                ReclaimQueryResult epochRes2 = readEpochState();
                if (epochRes2 instanceof OkReclaimable) {
                    long currentEpoch = ((OkReclaimable) epochRes2).value;
                    HandoffState handoffRes = readHandoffSession();
                    if (handoffRes instanceof OkValue2) {
                        String session = ((OkValue2) handoffRes).value;
                        MetaState meta2 = readMeta();
                        ReclaimQueryResult epochResult;
                        if (meta2 instanceof JsonOk) {
                            JSONObject json2 = ((JsonOk) meta2).json;
                            // The generation raise follows the epoch pattern: MAX_VALUE is refused
                            // to avoid overflow, and the new value is written before it is
                            // returned.
                            long current2 = json2.optLong("handoffGeneration", Long.MIN_VALUE);
                            if (current2 < 0 || current2 == Long.MAX_VALUE) {
                                epochResult = new UnavailableResult("invalid handoffGeneration");
                            } else {
                                long next = current2 + 1;
                                JSONObject json3 = json2.put("handoffGeneration", next);
                                try {
                                    writeMeta(json3);
                                    epochResult = new OkReclaimable(null, next);
                                } catch (Exception e2) {
                                    AppHolder.logDebug(TAG + " meta generation write failed: " + e2);
                                    epochResult = new UnavailableResult("meta write: " + e2);
                                }
                            }
                        } else if (meta2 instanceof Idle) {
                            epochResult = new UnavailableResult("meta missing");
                        } else if (meta2 instanceof CorruptFailure) {
                            epochResult = new UnavailableResult(((CorruptFailure) meta2).reason);
                        } else {
                            if (!(meta2 instanceof IoError)) {
                                throw new NoWhenBranchMatchedException();
                            }
                            epochResult = new UnavailableResult(((IoError) meta2).reason);
                        }
                        if (epochResult instanceof OkReclaimable) {
                            // currentEpoch was read before the generation write, which does not
                            // change the epoch.
                            return new OkWithEpoch(currentEpoch, ((OkReclaimable) epochResult).value, session);
                        }
                        if (epochResult instanceof UnavailableResult) {
                            return new UnavailableState(((UnavailableResult) epochResult).reason);
                        }
                        throw new NoWhenBranchMatchedException();
                    }
                    if (handoffRes instanceof UnavailableResult2) {
                        return new UnavailableState(((UnavailableResult2) handoffRes).reason);
                    }
                    throw new NoWhenBranchMatchedException();
                }
                if (epochRes2 instanceof UnavailableResult) {
                    return new UnavailableState(((UnavailableResult) epochRes2).reason);
                }
                throw new NoWhenBranchMatchedException();
            }
            if (!(pendingState instanceof EpochUnreadable)) {
                throw new NoWhenBranchMatchedException();
            }
            return new UnavailableState("epoch pending unreadable: " + ((EpochUnreadable) pendingState).reason);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static HandoffState readHandoffSession() {
        try {
            MetaState metaState = readMeta();
            if (metaState instanceof JsonOk) {
                // getString throws JSONException when handoffSession is absent; readMeta returns
                // JsonOk only with a valid session, and sneakyThrow rethrows anything else
                // unchanged.
                String string = ((JsonOk) metaState).json.getString("handoffSession");
                return new OkValue2(string);
            }
            if (metaState instanceof Idle) {
                return new UnavailableResult2("meta missing");
            }
            if (metaState instanceof CorruptFailure) {
                return new UnavailableResult2(((CorruptFailure) metaState).reason);
            }
            if (metaState instanceof IoError) {
                return new UnavailableResult2(((IoError) metaState).reason);
            }
            throw new NoWhenBranchMatchedException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Checks a staged Candidate against its files (SnapshotCandidateTask mode 0). Blocking. */
    public static ResultBase verify(Candidate req) {
        return (ResultBase) new SnapshotCandidateTask(req, null, 0).invokeSuspend(Unit.INSTANCE);
    }

    /**
     * Builds a Candidate for candidateId without writing anything. It checks the inputs, requires
     * the caller's epoch, session and generation to equal META's, records the current pointer
     * version (null when there is no POINTER) as the expected version, and adds a new random
     * attempt id and a deadline of now plus budgetMs. beginCommit and finishAttempt later compare
     * against exactly these values.
     */
    public static PointerResult stageAttempt(String candidateId, String digest, int keyAliasVersion, long epoch, String handoffSession, long handoffGeneration, long budgetMs) {
        if (!isValidId(candidateId)) {
            return new UnavailableOutcome("bad candidateId");
        }
        if (digest.length() == 0) {
            return new UnavailableOutcome("empty digest");
        }
        // The budget must lie in 1 to 45000 ms; e.g. 30000 at an elapsedRealtime of 1000000 gives
        // a deadline of 1030000.
        if (budgetMs <= 0 || budgetMs > 45000) {
            return new UnavailableOutcome("budget out of range: " + budgetMs);
        }
        ReclaimQueryResult epochRes = readEpochState();
        if (epochRes instanceof OkReclaimable) {
            long currentEpoch = ((OkReclaimable) epochRes).value;
            if (currentEpoch != epoch) {
                return new UnavailableOutcome("stale epoch: " + epoch + " != " + currentEpoch);
            }
            HandoffState handoffRes = readHandoffSession();
            if (handoffRes instanceof OkValue2) {
                String currentSession = ((OkValue2) handoffRes).value;
                if (!currentSession.equals(handoffSession)) {
                    return new UnavailableOutcome("stale session");
                }
                MetaState meta = readMeta();
                ReclaimQueryResult generationRes;
                if (meta instanceof JsonOk) {
                    long gen = ((JsonOk) meta).json.optLong("handoffGeneration", 0L);
                    generationRes = new OkReclaimable(null, gen);
                } else if (meta instanceof Idle) {
                    generationRes = new UnavailableResult("meta missing");
                } else if (meta instanceof CorruptFailure) {
                    generationRes = new UnavailableResult(((CorruptFailure) meta).reason);
                } else {
                    if (!(meta instanceof IoError)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    generationRes = new UnavailableResult(((IoError) meta).reason);
                }
                if (generationRes instanceof OkReclaimable) {
                    long currentGeneration = ((OkReclaimable) generationRes).value;
                    // A generation of 0 is refused even when it matches; readMeta's repair starts
                    // at 0 and in this class only setAccountScope raises it, so staging needs a
                    // setAccountScope call first.
                    if (currentGeneration != handoffGeneration || handoffGeneration <= 0) {
                        return new UnavailableOutcome("stale generation: " + handoffGeneration + " != " + currentGeneration);
                    }
                    Long currentVersion = null;
                    FailureBase pointerState = readPointer();
                    if (pointerState instanceof PointerOk) {
                        currentVersion = ((PointerOk) pointerState).pointer.pointerVersion;
                    } else if (!(pointerState instanceof CommittedState)) {
                        if (pointerState instanceof PointerCorrupt) {
                            return new UnavailableOutcome("pointer corrupt");
                        }
                        if (pointerState instanceof StorageFailure) {
                            return new UnavailableOutcome(((StorageFailure) pointerState).reason);
                        }
                        throw new NoWhenBranchMatchedException();
                    }
                    String attemptId = UUID.randomUUID().toString();
                    // The seventh argument is the expected pointer version, which beginCommit
                    // reads back as req.expiry and stores as expectedPointerVersion.
                    Candidate candidate = new Candidate(attemptId, candidateId, digest, epoch, keyAliasVersion, handoffSession, currentVersion, handoffGeneration, SystemClock.elapsedRealtime() + budgetMs);
                    return new OkRequest(candidate);
                }
                if (generationRes instanceof UnavailableResult) {
                    return new UnavailableOutcome(((UnavailableResult) generationRes).reason);
                }
                throw new NoWhenBranchMatchedException();
            }
            if (handoffRes instanceof UnavailableResult2) {
                return new UnavailableOutcome(((UnavailableResult2) handoffRes).reason);
            }
            throw new NoWhenBranchMatchedException();
        }
        if (epochRes instanceof UnavailableResult) {
            return new UnavailableOutcome(((UnavailableResult) epochRes).reason);
        }
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Deletes the journal when it belongs to attemptId, whatever its state, indeterminate
     * included, and reports the candidate if it is now an orphan. A journal for another attempt,
     * or one that cannot be read, is left untouched because the id cannot be confirmed; no journal
     * gives IdleState.
     */
    public static SettleResult abandonAttempt(String attemptId) {
        JournalState journalState = readJournal();
        if (journalState instanceof OkJson) {
            JSONObject in = ((OkJson) journalState).json;
            if (!Objects.equals(in.optString("attemptId"), attemptId)) {
                return new Failed("attempt id mismatch");
            }
            String candidate = in.optString("candidateId");
            String candidateId = candidate.length() <= 0 ? null : candidate;
            AppHolder.logDebug("[w8-snap] abandoning attempt " + attemptId);
            DeleteResult deleteR = deleteJournal();
            if (deleteR instanceof DeleteSucceeded) {
                return new Abandoned(orphanCandidate(candidateId));
            }
            if (deleteR instanceof FailedResult) {
                return new Failed(((FailedResult) deleteR).reason);
            }
            throw new NoWhenBranchMatchedException();
        }
        if (journalState instanceof NotFoundState) {
            return IdleState.INSTANCE;
        }
        if (journalState instanceof CorruptState) {
            return new Failed("journal corrupt; cannot verify attempt id");
        }
        if (journalState instanceof IoFailure2) {
            return new Failed("journal io failure; cannot verify attempt id");
        }
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Streams the file through SHA-256 in 8 KiB reads and returns 64 lowercase hex chars, which
     * verifyProof compares ignoring case. The deadline is checked before every read, the first
     * included, so a passed deadline throws DeadlineExceeded before anything is read. A missing
     * path, a directory or an empty file throws IOException.
     */
    public static String digestCandidate(File file, long deadlineMs) throws IOException, NoSuchAlgorithmException, DeadlineExceeded {
        if (!file.isFile()) {
            throw new IOException("candidate missing: " + file.getName());
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream input = new FileInputStream(file);
        long bytes;
        try {
            byte[] buffer = new byte[8192];
            bytes = 0;
            while (true) {
                if (deadlinePassed(deadlineMs)) {
                    throw new DeadlineExceeded();
                }
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                // A zero-length read is skipped; only bytes actually read count toward the
                // empty-file check.
                if (read != 0) {
                    digest.update(buffer, 0, read);
                    bytes += read;
                }
            }
        } catch (Throwable e) {
            // closeFinally closes the stream, adding any close failure to e as a suppressed
            // exception, before e is rethrown.
            CloseableKt.closeFinally(input, e);
            throw e;
        }
        input.close();
        if (bytes == 0) {
            throw new IOException("candidate empty: " + file.getName());
        }
        byte[] it = digest.digest();
        // %02x on a Byte adds 256 to negative values, so each byte gives two hex digits, e.g. -1
        // becomes ff; the limit of -1 means no truncation.
        return ArraysKt.joinToString(it, "", "", "", -1, "...", b -> String.format("%02x", b));
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
