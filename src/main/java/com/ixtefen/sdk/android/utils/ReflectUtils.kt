/*
 * Reflection helpers that force isAccessible on declared members and then construct objects,
 * invoke methods and read or write fields. Constructor and method parameters come as a Map: the
 * key order gives the signature and the value order gives the arguments, so the map must keep
 * insertion order. Each parameter type can also appear only once. Reflection exceptions propagate,
 * except in newInstanceOrNull.
 */
package com.ixtefen.sdk.android.utils

import com.ixtefen.sdk.android.MSDK

/**
 * Useful utilities for reflection
 */
object ReflectUtils {
    /**
     * Throws ClassNotFoundException if the application's class loader cannot find the class.
     */
    fun getClass(className: String) = MSDK.getApplication().classLoader.loadClass(className)

    fun <T> newInstance(clazz: Class<T>, constructorParams: Map<Class<*>, Any?> = emptyMap()): T {
        val constructor = clazz.getDeclaredConstructor(*constructorParams.keys.toTypedArray()).apply { isAccessible = true }
        return constructor.newInstance(*constructorParams.values.toTypedArray())
    }

    /**
     * Any exception on the requested signature triggers a retry with the no-argument constructor.
     * For example, a missing (String) constructor with an existing no-arg one yields an instance
     * built without the arguments, and null comes back only if both attempts fail.
     */
    fun <T> newInstanceOrNull(clazz: Class<T>, constructorParams: Map<Class<*>, Any?> = emptyMap()): T? {
        return try {
            newInstance(clazz, constructorParams)
        } catch (e: Exception) {
            // fall back to the no-argument constructor
            try {
                newInstance(clazz)
            } catch (e1: Exception) {
                null
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> callMethod(
        obj: Any,
        clazz: Class<*> = obj.javaClass,
        methodName: String,
        params: Map<Class<*>, Any?> = emptyMap(),
    ): R? {
        val result = if (params.isNotEmpty()) {
            // getDeclaredMethod sees only methods declared on clazz itself; pass a superclass as
            // clazz to reach inherited ones.
            clazz.getDeclaredMethod(methodName, *params.keys.toTypedArray()).apply {
                isAccessible = true
            }.invoke(obj, *params.values.toTypedArray())
        } else {
            clazz.getDeclaredMethod(methodName).apply {
                isAccessible = true
            }.invoke(obj)
        }

        return if (result == null) {
            null
        } else {
            // The cast is unchecked, so a wrong R fails later at the caller's use site.
            result as R
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> callStaticMethod(
        clazz: Class<*>,
        methodName: String,
        params: Map<Class<*>, Any?> = emptyMap(),
    ): R? {
        val result = if (params.isNotEmpty()) {
            clazz.getDeclaredMethod(methodName, *params.keys.toTypedArray()).apply {
                isAccessible = true
            }.invoke(null, *params.values.toTypedArray())
        } else {
            clazz.getDeclaredMethod(methodName).apply {
                isAccessible = true
            }.invoke(null)
        }

        return if (result == null) {
            null
        } else {
            result as R
        }
    }

    fun replaceField(obj: Any, fieldName: String, newValue: Any) {
        // Only fields declared on the runtime class are found; inherited fields throw
        // NoSuchFieldException.
        val declaredField = obj.javaClass.getDeclaredField(fieldName).apply {
            isAccessible = true
        }
        declaredField.set(obj, newValue)
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> getField(obj: Any, fieldName: String): R? {
        return obj.javaClass.getDeclaredField(fieldName).apply {
            isAccessible = true
        }[obj] as R?
    }
}
