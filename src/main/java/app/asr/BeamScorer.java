/*
 * Builds the character table and starting state for a beam search over token scores, and keeps
 * each beam's language-model score current. The constructor reduces the token vocabulary to a
 * sorted table of single-character context words. It maps every token position to its index in
 * that table and seeds startStates with one empty beam whose history holds the model's
 * sentence-start id. During decoding, commitWord moves a finished partial word into the beam's
 * text and word list and adds its weighted n-gram score, which may fill the model's n-gram cache.
 * score combines acoustic and language scores with a penalty for a partial word that no vocabulary
 * word begins with.
 */
package app.asr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Сәулелік іздеу күйлерін акустикалық және тілдік модель ұпайларымен бағалайды. */
public final class BeamScorer {
    public int offset;
    public final List<String> vocabulary;
    public final LanguageModel model;
    /**
     * Index 0 is the empty string; the rest are the distinct lowercased single-character tokens in
     * natural string order, so a space sorts before ASCII digits and letters.
     */
    public final ArrayList<String> contextWords;
    /**
     * Inverse of contextWords, mapping each context word to its position; it is built in list
     * order, so the empty string maps to 0.
     */
    public final LinkedHashMap<String, Integer> wordIndex;
    /**
     * Parallel to vocabulary: the context-word index of each token, with 0 for the first two
     * positions and for any token that is not a kept single character.
     */
    public final ArrayList<Integer> vocabIds;
    public List<Beam> startStates;

    public BeamScorer(ArrayList vocabulary, LanguageModel model) {
        Intrinsics.checkNotNullParameter(vocabulary, "vocabulary");
        Intrinsics.checkNotNullParameter(model, "model");
        this.vocabulary = vocabulary;
        this.model = model;
        Collection leading = CollectionsKt.listOf("");
        // Алғашқы екі арнайы токеннен кейінгі сөздік
        int remaining = vocabulary.size() - 2;
        List empty = CollectionsKt.emptyList();
        Iterable tail;
        // With fewer than three tokens nothing is kept; with exactly three, the last token is the
        // only one past the first two.
        if (remaining <= 0) {
            tail = empty;
        } else if (remaining == 1) {
            tail = CollectionsKt.listOf(CollectionsKt.last(vocabulary));
        } else {
            ArrayList dropped = new ArrayList<>(remaining);
            int size = vocabulary.size();
            for (int i = 2; i < size; i++) {
                dropped.add(vocabulary.get(i));
            }
            tail = dropped;
        }
        // Бір таңбалы токендер (әріп, сан немесе бос орын) ғана алынады
        ArrayList characters = new ArrayList<>();
        for (Object item : tail) {
            String token = (String) item;
            // A token counts only if it is exactly one char long and that char is a letter, a
            // digit or a space; longer tokens and punctuation are dropped here and later map to
            // index 0.
            if (token.length() == 1 && (Character.isLetterOrDigit(token.charAt(0)) || token.equals(" "))) {
                characters.add(item);
            }
        }
        ArrayList lowered = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(characters, 10));
        int count = characters.size();
        int i = 0;
        while (i < count) {
            Object item = characters.get(i);
            i++;
            lowered.add(lowercase((String) item));
        }
        // Lowercasing can make two tokens equal, such as an uppercase and a lowercase letter, so
        // the set removes duplicates before sorting.
        Collection sortedCharacters = CollectionsKt.sorted(CollectionsKt.toSet(lowered));
        ArrayList words = new ArrayList<>(leading.size() + sortedCharacters.size());
        words.addAll(leading);
        words.addAll(sortedCharacters);
        this.contextWords = words;
        Iterable indexed = CollectionsKt.withIndex(contextWords);
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(indexed, 10));
        LinkedHashMap index = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        Iterator iterator = indexed.iterator();
        while (iterator.hasNext()) {
            IndexedValue entry = (IndexedValue) iterator.next();
            index.put(entry.getValue(), entry.getIndex());
        }
        this.wordIndex = index;
        ArrayList<Integer> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.vocabulary, 10));
        int position = 0;
        for (String token : this.vocabulary) {
            Integer found;
            int id;
            // Example: tokens [x, y, A, b, space, ab] give contextWords [empty, space, a, b] and
            // ids [0, 0, 2, 3, 1, 0]; x and y get 0 by position even though they are single
            // letters.
            if (position >= 2 && (found = wordIndex.get(lowercase(token))) != null) {
                id = found;
            } else {
                id = 0;
            }
            ids.add(id);
            position++;
        }
        this.vocabIds = ids;
        // Every beam starts from the sentence-start id, so scoreNgram sees at least one history
        // word for the first committed word.
        List history = CollectionsKt.listOf(model.bosId);
        this.startStates = CollectionsKt.listOf(new Beam("", "", 0, 0, 0, empty, history, 0.0F, 0.0));
    }

    /**
     * The root locale keeps case mapping independent of the device language, so the same token
     * always lowercases the same way.
     */
    public static String lowercase(String text) {
        Locale root = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(root, "ROOT");
        String lowered = text.toLowerCase(root);
        Intrinsics.checkNotNullExpressionValue(lowered, "toLowerCase(...)");
        return lowered;
    }

    /** Сегіз жолақпен жұптап қосу; ұзын аралық екіге бөлінеді. */
    public static float sumRange(float[] values, int from, int length) {
        // Example: a length of 20 fills eight lanes from elements 0 to 15, combines the lanes
        // pairwise, then adds elements 16 to 19 one by one; the result equals the plain sum up to
        // float rounding, which depends on this order.
        if (length < 8) {
            int end = length + from;
            float sum = 0.0F;
            for (; from < end; from++) {
                sum += values[from];
            }
            return sum;
        }
        if (length > 128) {
            // The split point is half the length rounded down to a multiple of 8; for a length of
            // 200 it is 96, giving runs of 96 and 104 that each take the lane path.
            int mid = length / 2 / 8 * 8;
            float overall = sumRange(values, from, mid);
            return sumRange(values, from + mid, length - mid) + overall;
        }
        float[] sums = new float[8];
        for (int lane = 0; lane < 8; lane++) {
            sums[lane] = values[from + lane];
        }
        int done = 8;
        while (true) {
            int next = done + 8;
            if (next > length) {
                break;
            }
            for (int lane = 0; lane < 8; lane++) {
                sums[lane] += values[from + done + lane];
            }
            done = next;
        }
        float firstPair = sums[0] + sums[1];
        float firstHalf = sums[2] + sums[3] + firstPair;
        float thirdPair = sums[4] + sums[5];
        float total = sums[6] + sums[7] + thirdPair + firstHalf;
        for (; done < length; done++) {
            total += values[from + done];
        }
        return total;
    }

    /**
     * Does nothing while the beam has no partial word. Otherwise it scores the word against the
     * beam's existing history, then updates history, text and word list and clears part, in that
     * order, because each step reads fields that the later steps change.
     */
    public final void commitWord(Beam beam) {
        if (beam.part.length() == 0) {
            return;
        }
        String word = beam.part;
        List<Integer> list = beam.history;
        LanguageModel languageModel = model;
        Intrinsics.checkNotNullParameter(word, "word");
        Intrinsics.checkNotNullParameter(list, "history");

        HashMap<String, Integer> wordIds = languageModel.wordIds;
        Integer num = wordIds.get(word);
        int id;
        // An unknown word is scored as the model's unknown id and also gets unkOffset added below.
        if (num != null) {
            id = num;
        } else {
            id = languageModel.unkId;
        }

        double lm = languageModel.scoreNgram(id, list) + (wordIds.containsKey(word) ? 0.0 : languageModel.unkOffset);
        // log10 ұпайы натурал логарифмге келтіріледі
        double lmScore = Math.log(10.0) * (languageModel.lmWeight * lm) + languageModel.wordBonus;
        // Example: lm = -2 with lmWeight 0.5 and wordBonus 1 gives ln(10) * -1 + 1, about -1.303,
        // which is added to beam.language.
        ArrayList extended = new ArrayList(list.size() + 1);
        extended.addAll(list);
        extended.add(id);
        // Тарихта соңғы екі сөз ғана қалады
        int size = extended.size();
        List lastTwo;
        // scoreNgram reads at most the last two history ids, so older ones would add nothing; for
        // example, [bos, 4] plus 9 becomes [4, 9].
        if (2 >= size) {
            lastTwo = CollectionsKt.toList(extended);
        } else {
            ArrayList tailOfTwo = new ArrayList<>(2);
            for (int i = size - 2; i < size; i++) {
                tailOfTwo.add(extended.get(i));
            }
            lastTwo = tailOfTwo;
        }

        beam.language += lmScore;
        beam.history = lastTwo;
        String text = beam.text;
        // A space is inserted only between words, so the first committed word starts the text
        // without one.
        beam.text = text + (text.length() == 0 ? "" : " ") + beam.part;

        Collection previousWords = beam.words;
        ArrayList grownWords = new ArrayList(previousWords.size() + 1);
        grownWords.addAll(previousWords);
        // Each word keeps the beam's start and end as they are at commit time.
        grownWords.add(new Word(beam.part, beam.start, beam.end));
        beam.words = grownWords;
        beam.part = "";
    }

    /**
     * Returns the beam's ranking value: the acoustic score plus the language score, plus an
     * out-of-vocabulary penalty when the partial word cannot grow into any model word.
     */
    public final float score(Beam beam) {
        float acoustic = beam.acoustic;
        double language = beam.language;
        String partial = beam.part;
        LanguageModel languageModel = model;
        List<String> vocab = languageModel.vocabWords;
        Intrinsics.checkNotNullParameter(partial, "word");

        double oov = 0.0;
        if (partial.length() != 0) {
            int high = vocab.size();
            int size = vocab.size();
            if (high < 0) {
                throw new IllegalArgumentException("fromIndex (0) is greater than toIndex (" + high + ").");
            }
            if (high > size) {
                throw new IndexOutOfBoundsException("toIndex (" + high + ") is greater than size (" + size + ").");
            }
            // Сұрыпталған сөздіктен жартылай сөздің орнын екілік іздеумен табу
            high--;
            int low = 0;
            int found;
            while (true) {
                if (low > high) {
                    low++;
                    found = -low;
                    break;
                }
                found = low + high >>> 1;
                int result = ComparisonsKt.compareValues((Comparable) vocab.get(found), partial);
                if (result < 0) {
                    low = found + 1;
                    continue;
                }
                if (result <= 0) {
                    break;
                }
                high = found - 1;
            }
            // When the search misses, found ends as minus (insertion point + 1) and is turned back
            // into the insertion point, which is the first vocabulary word not below partial.
            if (found < 0) {
                found = -found - 1;
            }
            // Because vocabWords is sorted, all words starting with partial sit together from that
            // insertion point, so checking one word is enough. Example: with unkOffset -5, a
            // partial word of up to 6 chars costs -5 and one of 12 chars costs -10.
            if (found >= vocab.size() || !StringsKt.startsWith((String) vocab.get(found), partial, false)) {
                double unkOffset = languageModel.unkOffset;
                oov = Math.max(1.0, partial.length() / 6.0) * unkOffset;
            }
        }
        // Committed words are already counted in language, so only the partial word is penalized
        // here; an empty part adds nothing.
        return acoustic + (float) (language + oov);
    }
}
