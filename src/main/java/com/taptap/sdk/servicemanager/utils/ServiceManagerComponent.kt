/*
 * A process-wide registry keyed by class. register keeps one service per type and replaces any
 * earlier one, and injectOrNull returns a lazy that looks the type up when first read.
 */
package com.taptap.sdk.servicemanager.utils

import java.util.concurrent.ConcurrentHashMap

/** Lets one SDK piece use another's service without depending on it: null where none is registered. */
object ServiceManagerComponent {
    @PublishedApi
    internal val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    /**
     * The lookup runs on the first read of value, not here, and is then fixed. Lookup is by the
     * exact class registered.
     */
    inline fun <reified T : Any> injectOrNull(): Lazy<T?> = lazy { services[T::class.java] as? T }
}
