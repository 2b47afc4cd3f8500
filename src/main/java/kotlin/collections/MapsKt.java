package kotlin.collections;

/**
 * Provides the Kotlin Standard Library extensions for Maps.
 */
public abstract class MapsKt extends MapsKt___MapsKt {
}
