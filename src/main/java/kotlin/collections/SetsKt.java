package kotlin.collections;

import java.util.Set;

/**
 * Provides the Kotlin Standard Library extensions for Set and Set-like objects.
 */
public abstract class SetsKt extends SetsKt___SetsKt {
    public static Set setOf(Object element) {
        return SetsKt__SetsJVMKt.setOf(element);
    }

    public static Set plus(Set $receiver, Iterable elements) {
        return SetsKt___SetsKt.plus($receiver, elements);
    }

    /**
     * Adding an element already present gives a set with the same contents.
     */
    public static Set plus(Set $receiver, Object element) {
        return SetsKt___SetsKt.plus($receiver, element);
    }

    public static Set emptySet() {
        return SetsKt__SetsKt.emptySet();
    }

    /**
     * Duplicate elements collapse, so setOf(a, a) has size one.
     */
    public static Set setOf(Object... elements) {
        return SetsKt__SetsKt.setOf(elements);
    }
}
