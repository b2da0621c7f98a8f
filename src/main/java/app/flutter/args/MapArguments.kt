/*
 * Reads Flutter method-call arguments as a string-keyed map and extracts typed values, mapped
 * lists and nested objects from it.
 */
package app.flutter.args

import io.flutter.plugin.common.MethodCall

/**
 * Throws when the call carries no arguments.
 */
fun MethodCall.argumentsMap() = arguments<Map<String, Any?>>()!!

fun <T> Map<String, Any?>.getTypedValue(key: String): T = this[key] as T

fun <T> Map<String, Any?>.getMappedList(key: String, mapper: (Map<String, Any?>) -> T?): List<T> =
    getTypedValue<Iterable<Map<String, Any?>>>(key).mapNotNull(mapper)

fun <T> Map<String, Any?>.getMappedObject(key: String, mapper: (Map<String, Any?>) -> T?): T? =
    getTypedValue<Map<String, Any?>?>(key)?.let(mapper)
