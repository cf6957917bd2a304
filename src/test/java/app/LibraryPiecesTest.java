/*
 * Checks three library pieces under Robolectric: a receiver of SCO audio-state broadcasts, a
 * predicate over a preferences map, and the views of a map. Each test builds its object directly,
 * feeds it fixed inputs and compares the results with literal lists or booleans.
 */
package app;

import android.content.Intent;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.audio.KeyExclusionPredicate;
import app.audio.SetDefaults;
import app.updater.ApkUpdater;
import audio.ScoAudioReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void scoConnectAndDisconnectReachEachListenerAndOtherStatesNone() {
        ScoAudioReceiver receiver = new ScoAudioReceiver(RuntimeEnvironment.getApplication());
        List<Integer> states = new ArrayList<>();
        // Each state passed to listeners is recorded here, so the final assertion can see which
        // broadcasts reached them.
        receiver.addListener(states::add);
        List<Boolean> active = new ArrayList<>();
        // 1 is SCO_AUDIO_STATE_CONNECTED, 0 DISCONNECTED, 2 CONNECTING and -1 ERROR. The expected
        // lists show that only the first two are passed on, and that the receiver counts as active
        // only after 1.
        for (int state : new int[]{1, 0, 2, -1}) {
            receiver.onReceive(RuntimeEnvironment.getApplication(),
                    new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
            active.add(receiver.getScoActive());
        }
        assertEquals(Arrays.asList(true, false, false, false), active);
        // An intent with no state extra must reach no listener, because states still holds only 1
        // and 0 afterwards.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        assertEquals(Arrays.asList(1, 0), states);
    }

    @Test
    public void keyPredicateIsTrueForTheSentinelOrAMissingKey() {
        // The map holds only the key "a", so a key set is missing a key exactly when it names
        // something other than "a".
        P.b_2 prefs = new P.b_2() {
            public Map<P.d_2, Object> a() {
                return Collections.singletonMap(new P.d_2("a"), 1);
            }
        };
        assertEquals(true, new KeyExclusionPredicate(SetDefaults.EMPTY, null).invoke(prefs, null));
        // {"a","b"} gives true because the map lacks "b". {"a"} on the next line is fully present,
        // so it gives false.
        assertEquals(true, new KeyExclusionPredicate(new HashSet<>(Arrays.asList("a", "b")), null).invoke(prefs, null));
        assertEquals(false, new KeyExclusionPredicate(Collections.singleton("a"), null).invoke(prefs, null));
    }

    @Test
    public void mapViewsRefuseAdditionsAndRemoveOnlyMatchingEntries() {
        o5.f_2 map = new o5.f_2();
        map.put("a", 1);
        map.put("b", 2);
        assertThrows(UnsupportedOperationException.class, () -> map.values().add(3));
        // An entry is removed only when both key and value match: ("a",2) leaves the map
        // unchanged, while ("a",1) removes it.
        assertFalse(map.entrySet().remove(new java.util.AbstractMap.SimpleEntry<>("a", 2)));
        assertTrue(map.entrySet().remove(new java.util.AbstractMap.SimpleEntry<>("a", 1)));
        assertTrue(map.values().remove(2));
        assertThrows(UnsupportedOperationException.class, () -> map.keySet().add("c"));
        // Clearing the key view empties the backing map, while adding through the key view or the
        // value view throws.
        map.keySet().clear();
        assertTrue(map.isEmpty());
        assertThrows(UnsupportedOperationException.class, () -> o5.i_2.t.add("x"));
    }
}
