/*
 * Wraps Java reflection so Unity-side callers can find classes, build objects, call methods and
 * read static fields by name. Each helper catches Throwable, logs the class and member through
 * SdkUnity, and returns null (or an empty array for enum constants), so failures reach the caller
 * as a return value instead of an exception. Lookups use getConstructor, getMethod and getField,
 * which find only public members. Parameter types must match the declared signature exactly, with
 * primitives given as int.class and the like.
 */
package com.ixtefen.gmsdkunity.utils;

import com.ixtefen.gmsdkunity.SdkUnity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Simplify reflection for Unity
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    public static Class<?> findClass(String name) {
        try {
            // Class.forName also initializes the class, so a failing static initializer is caught
            // here as an ExceptionInInitializerError and yields null.
            return Class.forName(name);
        } catch (Throwable e) {
            SdkUnity.log("Reflect findClass fail: " + name + " " + e);
            return null;
        }
    }

    public static Object newInstance(String name, Class<?>[] parameterTypes, Object[] args) {
        try {
            Class<?> clazz = Class.forName(name);
            Constructor<?> constructor = clazz.getConstructor(parameterTypes);
            // args must match the constructor's parameters in count and type. An exception thrown
            // by the constructor arrives wrapped in InvocationTargetException and is logged.
            return constructor.newInstance(args);
        } catch (Throwable e) {
            SdkUnity.log("Reflect newInstance fail: " + name + " " + e);
            return null;
        }
    }

    public static Object invokeStatic(String name, String method, Class<?>[] parameterTypes, Object[] args) {
        try {
            Method targetMethod = Class.forName(name).getMethod(method, parameterTypes);
            // The receiver is null because the method is static. A void method also returns null,
            // so null alone does not mean the call failed.
            return targetMethod.invoke(null, args);
        } catch (Throwable e) {
            // Failures of invokeStatic go to logError, while the other helpers use the plain log.
            SdkUnity.logError("Reflect invokeStatic fail: " + name + "." + method + " " + e);
            return null;
        }
    }

    public static Object invokeStatic(Class<?> clazz, String method, Class<?>[] parameterTypes, Object[] args) {
        if (clazz == null) {
            SdkUnity.logError("Reflect invokeStatic fail: clazz null " + method);
            return null;
        }
        try {
            Method targetMethod = clazz.getMethod(method, parameterTypes);
            return targetMethod.invoke(null, args);
        } catch (Throwable e) {
            SdkUnity.logError("Reflect invokeStatic fail: " + clazz.getName() + "." + method + " " + e);
            return null;
        }
    }

    public static Object invoke(Object target, String method, Class<?>[] parameterTypes, Object[] args) {
        if (target == null) {
            SdkUnity.log("Reflect invoke fail: target null " + method);
            return null;
        }
        try {
            // Looks up the method on the runtime class of target, so public methods inherited from
            // a superclass are found too.
            Method targetMethod = target.getClass().getMethod(method, parameterTypes);
            return targetMethod.invoke(target, args);
        } catch (Throwable e) {
            SdkUnity.log("Reflect invoke fail: " + target.getClass().getName() + "." + method + " " + e);
            return null;
        }
    }

    public static Object getStaticField(String className, String field) {
        try {
            Field staticField = Class.forName(className).getField(field);
            // Primitive field values come back boxed; for example, an int field returns an
            // Integer.
            return staticField.get(null);
        } catch (Throwable e) {
            SdkUnity.log("Reflect getStaticField fail: " + className + "." + field + " " + e);
            return null;
        }
    }

    public static Object getStaticField(Class<?> clazz, String field) {
        if (clazz == null) {
            SdkUnity.log("Reflect getStaticField fail: clazz null " + field);
            return null;
        }
        try {
            Field staticField = clazz.getField(field);
            return staticField.get(null);
        } catch (Throwable e) {
            SdkUnity.log("Reflect getStaticField fail: " + clazz.getName() + "." + field + " " + e);
            return null;
        }
    }

    public static Object[] getEnumValues(String enumClass) {
        try {
            // getEnumConstants returns null, not an empty array, when the class is not an enum.
            // Only the failure path is guaranteed to return a non-null array.
            return Class.forName(enumClass).getEnumConstants();
        } catch (Throwable e) {
            SdkUnity.log("Reflect getEnumValues fail: " + enumClass + " " + e);
            return new Object[0];
        }
    }
}
