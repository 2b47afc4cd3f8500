/*
 * Calls the Kotlin standard library's map and set helpers from Java through their facade classes,
 * MapsKt and SetsKt.
 */
package kotlin.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.Pair;
import org.junit.Test;

public class StdlibFacadesTest {
    @Test
    public void mapsAndSetsReachTheStandardLibrary() {
        Map<String, Integer> map = MapsKt.mapOf(new Pair<>("a", 1), new Pair<>("b", 2));
        assertEquals(Integer.valueOf(2), MapsKt.getValue(map, "b"));
        assertThrows(NoSuchElementException.class, () -> MapsKt.getValue(map, "z"));
        assertEquals(Integer.valueOf(3), MapsKt.plus(map, MapsKt.mapOf(new Pair<>("a", 3))).get("a"));
        // For 12 expected entries, mapCapacity gives 12 / 0.75 + 1 = 17, keeping them under
        // HashMap's default load factor.
        assertEquals(17, MapsKt.mapCapacity(12));
        assertEquals(1, SetsKt.setOf("a", "a").size());
        assertEquals(SetsKt.setOf("a", "b"), SetsKt.plus(SetsKt.setOf("a"), "b"));
    }
}
