package app.flutter.args

import io.flutter.plugin.common.MethodCall

/**
 * Throws when the call has no arguments.
 */
fun MethodCall.argumentsMap() = arguments<Map<String, Any?>>()!!

fun <T> Map<String, Any?>.getTyped(key: String): T = this[key] as T

fun <T> Map<String, Any?>.getListMapped(key: String, mapper: (Map<String, Any?>) -> T?): List<T> =
    getTyped<Iterable<Map<String, Any?>>>(key).mapNotNull(mapper)

/**
 * A missing or null key gives null without calling mapper.
 */
fun <T> Map<String, Any?>.getMapped(key: String, mapper: (Map<String, Any?>) -> T?): T? =
    getTyped<Map<String, Any?>?>(key)?.let(mapper)
