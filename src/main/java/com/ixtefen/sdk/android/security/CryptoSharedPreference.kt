/*
 * Hands out SharedPreferences that are encrypted with Jetpack Security when the Android 6 check
 * passes, and a plain preferences file otherwise. getSharedPreferences builds the encrypted store,
 * copies any plain entries into it and returns it inside a reflection proxy. A failing call on
 * that proxy wipes the encrypted file and answers with a fallback value, and its editors get a
 * second proxy that rebuilds the store and retries the call once. Any failure while building or
 * migrating drops back to the plain file, which is opened at construction and is both the
 * migration source and the fallback.
 */
package com.ixtefen.sdk.android.security

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ixtefen.sdk.android.BuildEnv
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.security.GeneralSecurityException

class CryptoSharedPreference(
    private val context: Context,
    fileName: String
) {

    companion object {
        private const val FILE_NAME_SUFFIX = "_crypto"
    }

    /**
     * Keeps the encrypted store in its own file, e.g. "settings" becomes "settings_crypto", so
     * plain and encrypted entries never share one XML file.
     */
    private val encryptedFileName: String = fileName + FILE_NAME_SUFFIX
    private val normalSp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    @Synchronized
    fun getSharedPreferences(): SharedPreferences {
        return if (BuildEnv.Version.isAndroid6orAbove()) {
            try {
                // A new encrypted instance is built on every call with nothing cached, and errors
                // while building it are not covered by the proxy, so they land in the catch below.
                val encryptedSp: SharedPreferences = createSafeEncryptedSharedPref()
                // Runs on every call but returns at once when the plain file is empty.
                migrateIfNeeded(encryptedSp)
                encryptedSp
            } catch (e: Exception) {
                // Wipes the encrypted file so the next call starts fresh instead of failing on the
                // same data again.
                deleteEncryptedSharedPref()
                normalSp
            }
        } else {
            normalSp
        }
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    private fun createEncryptedSharedPref(): SharedPreferences {
        // Built with the library's default key alias, so every store created this way uses the
        // same key.
        val masterKey: MasterKey = MasterKey.Builder(context).setKeyScheme(
            MasterKey.KeyScheme.AES256_GCM
        ).build()
        // Key names use AES256_SIV, which is deterministic, so a name always encrypts to the same
        // stored key and lookups work; values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            context.applicationContext,
            encryptedFileName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    private fun createSafeEncryptedSharedPref(): SharedPreferences =
        safeDelegate(createEncryptedSharedPref())

    private fun deleteEncryptedSharedPref() {
        // Clears the raw entries through a plain handle, which works even when they can no longer
        // be decrypted.
        context.getSharedPreferences(encryptedFileName, Context.MODE_PRIVATE).edit {
            clear()
        }

        if (BuildEnv.Version.isAndroid7orAbove()) {
            context.deleteSharedPreferences(encryptedFileName)
        } else {
            // Without deleteSharedPreferences, the XML file is removed from the shared_prefs
            // directory beside filesDir.
            val file = File("${context.filesDir.parent}/shared_prefs/$encryptedFileName.xml")
            if (file.exists()) {
                file.delete()
            }
        }
        // The master key stays: every encrypted preference and text file shares it.
    }

    private fun migrateIfNeeded(encryptedSp: SharedPreferences) {
        val originalData = normalSp.all
        if (originalData.isEmpty()) return

        encryptedSp.edit {
            for ((k, v) in originalData) {
                // A null value matches the String? branch and is written with putString.
                when (v) {
                    is Int -> putInt(k, v)
                    is Boolean -> putBoolean(k, v)
                    is String? -> putString(k, v)
                    is Float -> putFloat(k, v)
                    is Long -> putLong(k, v)
                    is Set<*> -> @Suppress("UNCHECKED_CAST") putStringSet(k, v as Set<String>)
                    else -> {}
                }
            }
        }

        // Runs only after the encrypted edit is queued, so an exception while copying leaves the
        // plain data in place.
        normalSp.edit {
            clear()
        }
    }

    /**
     * Any failing call wipes the encrypted file and returns a fallback: the getter's default
     * argument at index 1 if its type fits (a null string default gives null), otherwise a zero
     * value.
     */
    private fun safeDelegate(sp: SharedPreferences): SharedPreferences {
        return Proxy.newProxyInstance(
            SharedPreferences::class.java.classLoader,
            arrayOf(SharedPreferences::class.java)
        ) { _, method, args ->
            // protect each method invocation
            return@newProxyInstance try {
                // Methods without parameters, such as getAll, pass null args, so an empty array is
                // spread instead.
                method.invoke(sp, *args ?: arrayOf<Any>())
            } catch (e: Exception) {
                deleteEncryptedSharedPref()

                // Index 1 is the default value of the get methods: a failing getInt("count", 5)
                // returns 5, while contains("k") has no index 1 and returns false.
                val fallbackArg = args?.getOrNull(1)
                val returnType = method.returnType

                return@newProxyInstance if (returnType == Boolean::class.javaPrimitiveType) {
                    (fallbackArg as? Boolean) ?: false
                } else if (returnType == Long::class.javaPrimitiveType) {
                    (fallbackArg as? Long) ?: 0L
                } else if (returnType == Int::class.javaPrimitiveType) {
                    (fallbackArg as? Int) ?: 0
                } else if (returnType == Float::class.javaPrimitiveType) {
                    (fallbackArg as? Float) ?: 0.0f
                } else if (returnType == String::class.java) {
                    fallbackArg as? String
                } else if (returnType == MutableMap::class.java) {
                    // MutableMap::class.java is java.util.Map, the declared return type of getAll,
                    // so a failing getAll yields an empty map.
                    emptyMap<Any, Any>()
                } else if (returnType == SharedPreferences.Editor::class.java) {
                    safeEditorDelegate(sp.edit())
                } else {
                    // Reached by getStringSet and by the void listener methods.
                    null
                }
            }
        } as SharedPreferences
    }

    private fun safeEditorDelegate(spEditor: SharedPreferences.Editor): SharedPreferences.Editor {
        // Replaced after a recovery, so later calls on this proxy go to the rebuilt store's
        // editor.
        var currentEditor: SharedPreferences.Editor = spEditor
        return Proxy.newProxyInstance(
            SharedPreferences.Editor::class.java.classLoader,
            arrayOf(SharedPreferences.Editor::class.java)
        ) { _, method, args ->
            // protect each method invocation
            return@newProxyInstance try {
                method.invoke(currentEditor, *args ?: arrayOf<Any>())
            } catch (e: Exception) {
                deleteEncryptedSharedPref()
                var newEditor: SharedPreferences.Editor? = null
                try {
                    // The file was just wiped, so changes queued on the old editor before the
                    // failure are not carried over; the rebuilt store is not wrapped by
                    // safeDelegate.
                    newEditor = createEncryptedSharedPref().edit()
                    currentEditor = newEditor
                    method.invoke(newEditor, *args ?: arrayOf<Any>())
                } catch (e1: Exception) {
                    val returnType = method.returnType

                    if (returnType == SharedPreferences.Editor::class.java) {
                        // fall back to the original editor if no new one could be created
                        newEditor ?: spEditor
                    } else if (returnType == Boolean::class.javaPrimitiveType) {
                        // Reached by commit(), which then reports the write as failed.
                        false
                    } else { // ignored
                        null
                    }
                }
            }
        } as SharedPreferences.Editor
    }

}
