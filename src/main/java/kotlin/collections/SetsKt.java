package kotlin.collections;

import java.util.Set;

/**
 * Provides the Kotlin Standard Library extensions for Set and Set-like objects.
 */
public abstract class SetsKt extends SetsKt___SetsKt {
}
