/*
 * Loads an n-gram language model from a model directory and answers log10 probability queries for
 * the beam scorer. The constructor accepts the directory only when the decoder policy matches the
 * model's checksums and flags. It then reads the decoding parameters with defaults, opens the
 * SQLite file read-only and loads the whole words table into wordIds and unigrams. scoreNgram
 * backs off from trigram to bigram to unigram, reading grams rows through lookupTrigram, which
 * caches both hits and misses. The database stays open for these lookups until close is called.
 */
package app.asr;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/** SQLite тілдік моделі: сөздер бірден жүктеледі, n-грамдар сұраныс бойынша кэшпен оқылады. */
public final class LanguageModel implements Closeable {
    public final SQLiteDatabase database;
    public final HashMap<String, Integer> wordIds;
    /**
     * Maps a word id to its (log10 probability, backoff weight), both taken from the words table.
     */
    public final HashMap<Integer, Pair<Float, Float>> unigrams;
    /**
     * Holds grams rows keyed by their three ids, including null for rows that do not exist; it is
     * cleared all at once after it passes 50000 entries.
     */
    public final HashMap<TrigramKey, Pair<Float, Float>> ngramCache;
    /**
     * All word strings in natural sort order, which the binary search in score relies on.
     */
    public final List<String> vocabWords;
    public final int bosId;
    public final int eosId;
    public final int unkId;
    public final double lmWeight;
    public final double wordBonus;
    public final double unkOffset;
    public final int beamWidth;
    public final float beamPruneLogp;
    public final float tokenMinLogp;
    public final float blankPenalty;

    public LanguageModel(File file) throws IOException, JSONException {
        this.wordIds = new HashMap<>();
        this.unigrams = new HashMap<>();
        this.ngramCache = new HashMap<>();
        JSONObject mobile = new JSONObject(FilesKt.readText(new File(file, "mobile.json"), Charsets.UTF_8));
        JSONObject policy = new JSONObject(FilesKt.readText(new File(file, "decoder/decoder_policy.json"), Charsets.UTF_8));
        // The policy must be enabled, tied to the same checkpoint and source checksums as
        // mobile.json, selected on validation data only and not on test data, and must not prune
        // history; otherwise the constructor throws.
        if (policy.getBoolean("enabled") && Intrinsics.areEqual(policy.getString("checkpoint_sha256"), mobile.getString("checkpointSha256")) && Intrinsics.areEqual(policy.getString("language_model_sha256"), mobile.getString("sourceArpaSha256")) && policy.getBoolean("selected_only_on_validation") && !policy.getBoolean("test_used_for_selection") && !policy.optBoolean("prune_history", false)) {
            this.lmWeight = policy.getDouble("alpha");
            this.wordBonus = policy.getDouble("beta");
            this.unkOffset = policy.optDouble("unk_score_offset", -5.0d);
            this.beamWidth = policy.optInt("beam_width", 32);
            this.beamPruneLogp = (float) policy.optDouble("beam_prune_logp", -12.0d);
            this.tokenMinLogp = (float) policy.optDouble("token_min_logp", -6.0d);
            this.blankPenalty = (float) policy.optDouble("blank_penalty", 0.0d);
            // Accepted ranges are beamWidth from 1 to 128, and beamPruneLogp and tokenMinLogp from
            // -100 to 0 inclusive; a NaN fails these comparisons and is rejected too.
            if (1 > this.beamWidth || this.beamWidth >= 129 || !(-100.0f <= this.beamPruneLogp) || !(this.beamPruneLogp <= 0.0f) || !(-100.0f <= this.tokenMinLogp) || !(this.tokenMinLogp <= 0.0f)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // 17: тек оқуға, локальді салыстырғышсыз
            SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(new File(file, "decoder/language_model.sqlite").getPath(), null, 17);
            this.database = openDatabase;
            // A failure from here on closes the database before it is rethrown.
            try {
                Cursor cursor = openDatabase.rawQuery("SELECT id,word,p,bow FROM words", null);
                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        // A later row with the same word string overwrites the earlier one in
                        // wordIds.
                        this.wordIds.put(cursor.getString(1), id);
                        this.unigrams.put(id, new Pair<>((float) cursor.getDouble(2), (float) cursor.getDouble(3)));
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                cursor.close();
                // The sentence-start, sentence-end and unknown markers must all be present in the
                // words table, or construction fails.
                Integer bos = this.wordIds.get("<s>");
                if (bos == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                this.bosId = bos;
                Integer eos = this.wordIds.get("</s>");
                if (eos == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                this.eosId = eos;
                Integer unk = this.wordIds.get("<unk>");
                if (unk == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                this.unkId = unk;
                Set<String> keys = this.wordIds.keySet();
                this.vocabWords = CollectionsKt.sorted(keys);
            } catch (Throwable failure) {
                CloseableKt.closeFinally(openDatabase, failure);
                throw failure;
            }
        } else {
            throw new IllegalArgumentException("Тіл декодері модельмен үйлеспейді.");
        }
    }

    /**
     * Reads one grams row; bigram rows use a = 0, as scoreNgram queries them. Using containsKey
     * rather than a null check lets a cached miss return null without another query.
     */
    public final Pair<Float, Float> lookupTrigram(int first, int second, int third) {
        TrigramKey key = new TrigramKey(first, second, third);
        HashMap<TrigramKey, Pair<Float, Float>> hashMap = this.ngramCache;
        if (hashMap.containsKey(key)) {
            return hashMap.get(key);
        }
        Cursor cursor = this.database.rawQuery("SELECT p,bow FROM grams WHERE a=? AND b=? AND c=?", new String[]{String.valueOf(first), String.valueOf(second), String.valueOf(third)});
        Pair<Float, Float> pair;
        try {
            if (cursor.moveToFirst()) {
                pair = new Pair<>((float) cursor.getDouble(0), (float) cursor.getDouble(1));
            } else {
                pair = null;
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        cursor.close();
        // Clearing before the put keeps the cache at no more than 50001 entries, and the new key
        // is always stored.
        if (hashMap.size() > 50000) {
            hashMap.clear();
        }
        hashMap.put(key, pair);
        return pair;
    }

    /** Триграмнан биграм мен униграмға дейін кері шегінетін log10 ұпайы. */
    public final float scoreNgram(int word, List<Integer> history) {
        float backoff;
        // Example: history [5, 7] and word 9, with no trigram (5, 7, 9) and a backoff of -0.3 on
        // bigram (5, 7). If bigram (7, 9) has p -1.2, the result is -1.5; if it is missing, a
        // unigram backoff of -0.4 for 7 and a unigram p of -2.0 for 9 give -2.7.
        if (history.size() >= 2) {
            int w1 = ((Number) history.get(history.size() - 2)).intValue();
            int w2 = ((Number) CollectionsKt.last(history)).intValue();
            Pair<Float, Float> trigram = lookupTrigram(w1, w2, word);
            if (trigram != null) {
                return trigram.getFirst();
            }
            // The backoff for a missing trigram is the weight stored on the bigram of the two
            // history words, or 0 if that bigram is absent.
            Pair<Float, Float> context = lookupTrigram(0, w1, w2);
            backoff = (context != null ? context.getSecond() : 0.0f) + 0.0f;
        } else {
            backoff = 0.0f;
        }

        // With one history id the trigram step is skipped; with none, only the unigram is used.
        Number previous = history.isEmpty() ? null : history.get(history.size() - 1);
        if (previous != null) {
            int w1 = previous.intValue();
            Pair<Float, Float> bigram = lookupTrigram(0, w1, word);
            if (bigram != null) {
                return bigram.getFirst() + backoff;
            }
            Pair<Float, Float> previousUnigram = unigrams.get(w1);
            backoff += previousUnigram != null ? previousUnigram.getSecond() : 0.0f;
        }

        Pair<Float, Float> unigram = unigrams.get(word);
        // A word id with no unigram entry scores -100 in log10.
        float score = unigram != null ? unigram.getFirst() : -100.0f;
        return backoff + score;
    }

    @Override
    public final void close() {
        this.database.close();
    }
}
