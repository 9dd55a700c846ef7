package com.ixtefen.example;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's start: plays Unity's part under Robolectric. It starts the stand-in backend and the
 * game activity (see {@link Host}), points the SDK at the stand-in (as the game does at its start),
 * then reads bridge calls from standard input, one a line, as Unity makes them:
 * <pre>
 *   SdkUnity.init(true)                 a static call (class by simple or full name)
 *   LoginDelegate.login(4)              a call on the one instance of that class
 *   result -1 {"data":"content://..."}  the answer of the outside app that waits for one
 *   settle 2000                         let background work run for that many milliseconds
 *   browse Sign in                      the web page in front is loaded; its link "Sign in" is followed
 *   back                                press Back on the activity in front
 *   install com.zhiliaoapp.musically    install that app on the device
 * </pre>
 * Arguments are JSON values; a callback parameter gets one that prints what it receives, a Context
 * parameter given as "activity" the activity in front. A class with a static getInstance() is called
 * on that instance; one whose constructor takes an activity is made with the activity in front.
 * Every message that reaches Unity and every return value is printed. It ends at the end of its
 * input.
 */
public final class UnityConsole {

    private static final String[] PACKAGES = {
            "com.ixtefen.gmsdkunity.", "com.ixtefen.gmsdkunity.features.", "com.ixtefen.gmsdkunity.utils.",
            "com.ixtefen.game.", "com.ea.nimble.", "com.ea.games.pushsdk.", "com.ixtefen.sdk.android.", ""
    };
    private static final Gson GSON = new Gson();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The console's run inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private final Map<Class<?>, Object> instances = new HashMap<>();
        private Host host;

        @Test
        public void run() throws Exception {
            host = Host.start();
            System.out.println("[console] game activity started; SDK pointed at " + Host.COMMON_HOST + " and " + Host.OAUTH_HOST);
            call("SdkUnity.overrideHost(\"" + Host.COMMON_HOST + "\")");
            call("SdkUnity.overrideOAuthHost(\"" + Host.OAUTH_HOST + "\")");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                try {
                    if (line.startsWith("result ")) {
                        deliver(line.substring(7).trim());
                    } else if (line.startsWith("settle ")) {
                        host.settle(Long.parseLong(line.substring(7).trim()));
                    } else if (line.startsWith("browse ")) {
                        host.browse(line.substring(7).trim());
                    } else if (line.equals("back")) {
                        host.back();
                    } else if (line.startsWith("install ")) {
                        host.install(line.substring(8).trim());
                    } else {
                        call(line);
                    }
                } catch (Throwable t) {
                    Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                    System.out.println("[console] error: " + cause);
                }
                host.settle(300);
            }
        }

        private void deliver(String text) {
            String[] parts = text.split("\\s+", 2);
            Intent data = null;
            if (parts.length > 1) {
                JsonObject json = JsonParser.parseString(parts[1]).getAsJsonObject();
                data = new Intent();
                if (json.has("data")) data.setData(Uri.parse(json.get("data").getAsString()));
                if (json.has("extras")) {
                    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("extras").entrySet()) {
                        JsonElement v = e.getValue();
                        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) data.putExtra(e.getKey(), v.getAsInt());
                        else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) data.putExtra(e.getKey(), v.getAsBoolean());
                        else data.putExtra(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
            }
            host.deliverResult(Integer.parseInt(parts[0]), data);
        }

        private void call(String line) throws Exception {
            int open = line.indexOf('(');
            if (open < 0 || !line.endsWith(")")) throw new IllegalArgumentException("not a call: " + line);
            String target = line.substring(0, open).trim();
            int dot = target.lastIndexOf('.');
            Class<?> cls = findClass(target.substring(0, dot));
            // The backend answers unpaid at the program's start; only tests may set it paid.
            if (cls.getName().matches("com\\.ixtefen\\.(stubs\\.backend|test)\\..*")) throw new IllegalArgumentException("the stand-in backend and the tests can't be called from the console");
            String name = target.substring(dot + 1);
            JsonArray args = JsonParser.parseString("[" + line.substring(open + 1, line.length() - 1) + "]").getAsJsonArray();
            for (Method method : cls.getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.size()) continue;
                Object[] values;
                try {
                    values = convert(method.getParameterTypes(), args);
                } catch (RuntimeException e) {
                    continue;
                }
                Object receiver = Modifier.isStatic(method.getModifiers()) ? null : instance(cls);
                Object value = method.invoke(receiver, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("[console] " + target + " returned " + show(value));
                }
                return;
            }
            throw new NoSuchMethodException(target + " taking " + args.size() + " arguments like " + args);
        }

        private Object instance(Class<?> cls) throws Exception {
            Object instance = instances.get(cls);
            if (instance == null) {
                try {
                    Field kotlinObject = cls.getField("INSTANCE");
                    instance = kotlinObject.get(null);
                } catch (NoSuchFieldException e) {
                    // A class that keeps its one instance hands it out through getInstance().
                    Method getInstance = null;
                    try {
                        getInstance = cls.getMethod("getInstance");
                    } catch (NoSuchMethodException none) {
                        // made with its public constructor below
                    }
                    instance = getInstance != null && Modifier.isStatic(getInstance.getModifiers())
                            && getInstance.getReturnType() == cls
                            ? getInstance.invoke(null) : construct(cls);
                }
                instances.put(cls, instance);
            }
            return instance;
        }

        /** Made with its public constructor; one that takes an activity gets the activity in front. */
        private Object construct(Class<?> cls) throws Exception {
            for (java.lang.reflect.Constructor<?> constructor : cls.getConstructors()) {
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(host.top())) {
                    return constructor.newInstance(host.top());
                }
            }
            return cls.getConstructor().newInstance();
        }

        private Object[] convert(Class<?>[] types, JsonArray args) {
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = convert(types[i], args.get(i));
            }
            return values;
        }

        private Object convert(Class<?> type, JsonElement value) {
            if (value.isJsonNull()) {
                if (type.isPrimitive()) throw new IllegalArgumentException("null for " + type);
                return type.isInterface() ? callback(type) : null;
            }
            // "activity" for a Context parameter: the activity in front, as Unity passes its own.
            if (android.content.Context.class.isAssignableFrom(type) && value.isJsonPrimitive()
                    && "activity".equals(value.getAsString()) && type.isInstance(host.top())) {
                return host.top();
            }
            if (type.isInterface() && !value.isJsonPrimitive()) throw new IllegalArgumentException();
            if (type == String.class) {
                if (!value.isJsonPrimitive()) return value.toString();
                if (!value.getAsJsonPrimitive().isString()) throw new IllegalArgumentException();
                return value.getAsString();
            }
            if (type.isArray()) {
                JsonArray array = value.getAsJsonArray();
                Object out = Array.newInstance(type.getComponentType(), array.size());
                for (int i = 0; i < array.size(); i++) Array.set(out, i, convert(type.getComponentType(), array.get(i)));
                return out;
            }
            if (type == boolean.class || type == Boolean.class) {
                if (!value.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException();
                return value.getAsBoolean();
            }
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                if (type == int.class || type == Integer.class) return value.getAsInt();
                if (type == long.class || type == Long.class) return value.getAsLong();
                if (type == double.class || type == Double.class) return value.getAsDouble();
                if (type == float.class || type == Float.class) return value.getAsFloat();
                if (type == byte.class || type == Byte.class) return value.getAsByte();
            }
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException();
            return GSON.fromJson(value, type);
        }

        /** A callback that prints what it receives. */
        private Object callback(Class<?> type) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
                }
                System.out.println("[callback] " + type.getSimpleName() + "." + method.getName()
                        + (args == null ? "()" : Arrays.stream(args).map(UnityConsole.Session::show)
                        .reduce((a, b) -> a + ", " + b).map(s -> "(" + s + ")").orElse("()")));
                Class<?> r = method.getReturnType();
                if (r == boolean.class) return false;
                if (r == int.class || r == long.class || r == short.class || r == byte.class) return 0;
                if (r.getName().equals("kotlin.Unit")) return r.getField("INSTANCE").get(null);
                return null;
            });
        }

        private static String show(Object value) {
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
                return String.valueOf(value);
            }
            try {
                return GSON.toJson(value);
            } catch (RuntimeException e) {
                return String.valueOf(value);
            }
        }

        private static Class<?> findClass(String name) throws ClassNotFoundException {
            for (String prefix : PACKAGES) {
                try {
                    return Class.forName(prefix + name);
                } catch (ClassNotFoundException ignored) {
                    // next package
                }
            }
            throw new ClassNotFoundException(name);
        }
    }
}
