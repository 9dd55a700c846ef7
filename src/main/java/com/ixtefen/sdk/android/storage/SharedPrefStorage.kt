/*
 * Keeps string key-value pairs in a private SharedPreferences file, encrypted through
 * getCryptoSharedPreferences when crypto is true, and answers every call directly instead of
 * through a callback.
 */
package com.ixtefen.sdk.android.storage

import android.content.Context
import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences

class SharedPrefStorage(
    fileName: String,
    crypto: Boolean = true,
) : Storage {

    private val sp =
        if (crypto) MSDK.application.getCryptoSharedPreferences(fileName)
        else MSDK.application.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    override fun write(map: Map<String, String>): Boolean {
        sp.edit {
            // All puts share one edit block, so they are applied together when the block ends.
            map.forEach { (key, value) -> putString(key, serialize(value)) }
        }
        return true
    }

    //TODO improve serialization for other data types
    private fun serialize(o: Any?): String {
        return if (o is String) o else ""
    }

    override fun clear() {
        sp.edit { clear() }
    }

    override fun read(): Map<String, String> {
        // Each stored value is turned into text by its string form, so non-string entries still
        // come back.
        return sp.all.mapValues { "${it.value}" }
    }

    override fun read(key: String): String {
        return sp.getString(key, "") ?: ""
    }

    override fun delete(vararg keys: String) {
        sp.edit {
            keys.forEach { key -> remove(key) }
        }
    }
}
