package kotlin.collections;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.sequences.Sequence;

/**
 * Provides the Kotlin Standard Library extensions for Maps.
 */
public abstract class MapsKt extends MapsKt___MapsKt {
    /**
     * Every method here only forwards to the part that defines the extension, and the behaviour
     * lives there.
     */
    public static HashMap hashMapOf(Pair... pairs) {
        return MapsKt__MapsKt.hashMapOf(pairs);
    }

    /**
     * Sizes a hash map so the expected entries fit under the 0.75 load factor without rehashing.
     * For example, 12 gives 16.
     */
    public static int mapCapacity(int expectedSize) {
        return MapsKt__MapsJVMKt.mapCapacity(expectedSize);
    }

    /**
     * On duplicate keys, the entry from map wins over the receiver's.
     */
    public static Map plus(Map $receiver, Map map) {
        return MapsKt__MapsKt.plus($receiver, map);
    }

    public static Map toMap(Map $receiver) {
        return MapsKt__MapsKt.toMap($receiver);
    }

    public static Map toMutableMap(Map $receiver) {
        return MapsKt__MapsKt.toMutableMap($receiver);
    }

    /**
     * A missing key throws NoSuchElementException instead of returning null.
     */
    public static Object getValue(Map map, Object key) {
        return MapsKt__MapsKt.getValue(map, key);
    }

    public static Map toMap(Iterable $receiver) {
        return MapsKt__MapsKt.toMap($receiver);
    }

    public static Map emptyMap() {
        return MapsKt__MapsKt.emptyMap();
    }

    public static Map mapOf(Pair pair) {
        return MapsKt__MapsJVMKt.mapOf(pair);
    }

    public static Map mutableMapOf(Pair... pairs) {
        return MapsKt__MapsKt.mutableMapOf(pairs);
    }

    public static Map mapOf(Pair... pairs) {
        return MapsKt__MapsKt.mapOf(pairs);
    }

    public static Sequence asSequence(Map $receiver) {
        return MapsKt___MapsKt.asSequence($receiver);
    }

    public static List toList(Map $receiver) {
        return MapsKt___MapsKt.toList($receiver);
    }
}
