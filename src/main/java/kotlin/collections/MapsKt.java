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
}
