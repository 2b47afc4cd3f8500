package kotlin.collections;

/**
 * Provides the Kotlin Standard Library extensions for Set and Set-like objects.
 */
public abstract class SetsKt extends SetsKt___SetsKt {
}
