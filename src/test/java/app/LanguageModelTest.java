/*
 * Robolectric tests of LanguageModel and BeamScorer against a tiny model directory built by model.
 * That directory holds a mobile.json with two hashes, a decoder policy whose checkpoint and
 * language-model hashes match them, and an SQLite file with words and grams tables. Words 0 to 4
 * are "<s>", "</s>", "<unk>", "ab" and "ba", each with p = -1 - id and bow -0.25. The tests check
 * back-off scoring, the constructor's refusals and BeamScorer's penalty for a partial word.
 */
package app;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.asr.Beam;
import app.asr.BeamScorer;
import app.asr.LanguageModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class LanguageModelTest {
    static File model(String policyExtra) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "model" + System.nanoTime());
        new File(dir, "decoder").mkdirs();
        Files.writeString(new File(dir, "mobile.json").toPath(), "{\"checkpointSha256\":\"c\",\"sourceArpaSha256\":\"l\"}");
        Files.writeString(new File(dir, "decoder/decoder_policy.json").toPath(), "{\"enabled\":true,\"checkpoint_sha256\":\"c\","
                + "\"language_model_sha256\":\"l\",\"selected_only_on_validation\":true,\"test_used_for_selection\":false,"
                + "\"alpha\":0.5,\"beta\":1.0" + policyExtra + "}");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "decoder/language_model.sqlite"), null);
        db.execSQL("CREATE TABLE words (id INTEGER, word TEXT, p REAL, bow REAL)");
        db.execSQL("CREATE TABLE grams (a INTEGER, b INTEGER, c INTEGER, p REAL, bow REAL)");
        String[] words = {"<s>", "</s>", "<unk>", "ab", "ba"};
        for (int i = 0; i < words.length; i++) {
            db.execSQL("INSERT INTO words VALUES (?, ?, ?, ?)", new Object[]{i, words[i], -1.0 - i, -0.25});
        }
        // Rows with 0 in column a are read as bigrams, as the scores below for (1, 3) and (3, 4)
        // show.
        db.execSQL("INSERT INTO grams VALUES (0, 1, 3, -0.5, -0.125)");
        db.execSQL("INSERT INTO grams VALUES (0, 3, 4, -0.75, 0)");
        db.close();
        return dir;
    }

    @Test
    public void scoresBackOffFromTrigramToBigramToUnigram() throws Exception {
        LanguageModel lm = new LanguageModel(model(""));
        // The bigram (1, 3) exists, so its own p, -0.5, is the score.
        assertEquals(-0.5f, lm.scoreNgram(3, Arrays.asList(1)), 1e-6);
        // No (1, 3, 4) trigram: bow of bigram (1, 3) plus the bigram (3, 4).
        assertEquals(-0.125f - 0.75f, lm.scoreNgram(4, Arrays.asList(1, 3)), 1e-6);
        // No bigram (4, 3): bow of word 4 plus p of word 3.
        assertEquals(-0.25f - 4.0f, lm.scoreNgram(3, Arrays.asList(4)), 1e-6);
        // An id that is not in the model, with an empty context, scores -100.
        assertEquals(-100f, lm.scoreNgram(99, new ArrayList<>()), 1e-6);
        lm.close();
    }

    @Test
    public void refusesAMismatchedPolicyABeamWidthOutOfRangeAndAMissingStartWord() throws Exception {
        // A beam_width of 129 in the policy is refused.
        assertThrows(IllegalArgumentException.class, () -> new LanguageModel(model(",\"beam_width\":129")));
        File dir = model("");
        // mobile.json's checkpoint hash no longer matches the policy's "c", and the constructor
        // refuses it.
        Files.writeString(new File(dir, "mobile.json").toPath(), "{\"checkpointSha256\":\"x\",\"sourceArpaSha256\":\"l\"}");
        assertThrows(IllegalArgumentException.class, () -> new LanguageModel(dir));
        File noStart = model("");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(noStart, "decoder/language_model.sqlite"), null);
        // Without the "<s>" word the model cannot be opened.
        db.execSQL("DELETE FROM words WHERE word = ?", new Object[]{"<s>"});
        db.close();
        assertThrows(IllegalArgumentException.class, () -> new LanguageModel(noStart));
    }

    @Test
    public void beamScorerPenalisesAPartialWordOutsideTheVocabulary() throws Exception {
        LanguageModel lm = new LanguageModel(model(""));
        BeamScorer scorer = new BeamScorer(new ArrayList<>(Arrays.asList("<blank>", "<unk>", "a", "b", " ")), lm);
        assertEquals(Arrays.asList("", " ", "a", "b"), scorer.contextWords);
        Beam beam = new Beam("", "a", 2, 0, 1, new ArrayList(), Arrays.asList(0), -1f, 0.0);
        assertEquals(-1f, scorer.score(beam), 1e-6);
        // "a" begins the vocabulary word "ab" but "c" begins none, and the score drops by 5, from
        // -1 to -6.
        beam.part = "c";
        assertEquals(-6f, scorer.score(beam), 1e-6);
        // The full range 0 to 8 sums 1 + 2 + ... + 8 = 36.
        assertEquals(36f, BeamScorer.sumRange(new float[]{1, 2, 3, 4, 5, 6, 7, 8}, 0, 8), 0f);
        lm.close();
    }
}
