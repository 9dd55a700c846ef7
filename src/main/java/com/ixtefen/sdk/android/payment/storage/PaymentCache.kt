/*
 * Persists payment data in a preferences file from getCryptoSharedPreferences, named from the SDK
 * storage prefix. It holds JSON billing info per account and product, product types that are
 * written once, one cached event config checked against a version, and per-item game data records
 * whose order id is filled in later. saveGameData must run before updateGameData for an item,
 * because the update does nothing when no record exists. Readers fall back to an empty string, a
 * default object, an empty list or null when stored data is missing or fails to parse.
 */
package com.ixtefen.sdk.android.payment.storage

import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.storage.vo.TransactionVO
import com.ixtefen.sdk.android.runCatchingErrorBlocking
import com.google.gson.annotations.SerializedName

class PaymentCache {

    companion object {
        /**
         * A getter, so the name is rebuilt on each access; it is read once per instance when
         * sharedPref is created.
         */
        private val SP_NAME
            get() = "${MSDK.getStorageNamePrefix("com.ixtefen.android.msdk")}.PayCachePreference"

        private const val KEY_EVENT_CONFIG_VERSION = "KEY_EVENT_CONFIG_VERSION"
        /**
         * Combined as prefix + accountId + "_" + productId, so account a1 and product p9 give
         * KEY_CURRENCY_AND_REGION_a1_p9.
         */
        private const val KEY_CURRENCY = "KEY_CURRENCY_AND_REGION_"
        private const val KEY_PRODUCT_TYPE_PREFIX = "PRODUCT_TYPE_"
        private const val KEY_EVENT_CONFIG = "KEY_EVENT_CONFIG"
        private const val KEY_GAME_DATA = "KEY_GAME_DATA"
    }

    private val sharedPref = MSDK.application.getCryptoSharedPreferences(SP_NAME)

    fun getEventConfigVersion(): String = sharedPref.getString(KEY_EVENT_CONFIG_VERSION, "")!!

    fun setEventConfigVersion(value: String) {
        sharedPref.edit {
            putString(KEY_EVENT_CONFIG_VERSION, value)
        }
    }


    /**
     * Takes productId before accountId, while getBillingInfoByTransactionKey takes accountId
     * first, so callers must match argument order carefully. Nothing is written when serialization
     * yields an empty string.
     */
    fun saveBillingInfoByTransactionKey(productId: String, accountId: String, currency: String, region: String, priceAmount: Long) {
        GsonFactory.gson.toJsonOrEmpty(TransactionVO(accountId, currency, region, priceAmount))
            .takeIf {
                it.isNotEmpty()
            }?.let {
                sharedPref.edit { putString("$KEY_CURRENCY${accountId}_$productId", it) }
            }
    }

    fun getBillingInfoByTransactionKey(accountId: String, productId: String): TransactionVO {
        // The "{}" default parses to a TransactionVO with default fields, which still has to pass
        // isValid below.
        val json = sharedPref.getString("$KEY_CURRENCY${accountId}_$productId", "{}")
        // Unparseable or missing data is treated as absent
        val stored: TransactionVO? = if (json.isNullOrEmpty()) {
            null
        } else {
            try {
                GsonFactory.gson.fromJson(json, TransactionVO::class.java)
            } catch (e: Exception) {
                null
            }
        }
        // A missing, unparseable or isValid-rejected record all produce a fresh default
        // TransactionVO, never null.
        return stored?.takeIf { it.isValid(accountId) } ?: TransactionVO()
    }

    /**
     * Saves the product type only once; an already stored type is kept.
     */
    fun saveProductType(productId: String, productType: String) {
        val key = "$KEY_PRODUCT_TYPE_PREFIX$productId"
        // First write wins: an existing key, even with an empty value, blocks any later type for
        // that product.
        sharedPref.takeIf {
            !it.contains(key)
        }?.let {
            it.edit {
                putString(key, productType)
            }
        }
    }

    fun getProductType(productId: String): String = sharedPref.getString("$KEY_PRODUCT_TYPE_PREFIX$productId", "")!!

    fun saveEventConfig(response: LessIsMoreEventsResponse) {
        // Serialization or write failures are handled by runCatchingErrorBlocking, so the previous
        // config stays stored.
        runCatchingErrorBlocking {
            val json = GsonFactory.gson.toJson(response)
            sharedPref.edit {
                putString(KEY_EVENT_CONFIG, json)
            }
        }
    }

    fun getEventConfig(version: String): List<LessIsMoreEventsResponse.Event> {
        val json = sharedPref.getString(KEY_EVENT_CONFIG, "{}")
        val response: LessIsMoreEventsResponse? = if (json.isNullOrEmpty()) {
            null
        } else {
            try {
                GsonFactory.gson.fromJson(json, LessIsMoreEventsResponse::class.java)
            } catch (e: Exception) {
                null
            }
        }
        // Events are returned only when the cached version equals the requested one; cached "3"
        // asked for "4" yields an empty list.
        return response?.takeIf {
            it.version == version
        }?.events ?: emptyList()
    }

    /**
     * Save game data for a specific item ID
     */
    fun saveGameData(itemId: String, gameData: String?, transactionKey: String) {
        // Null or empty input leaves any existing record for this item unchanged.
        if (gameData.isNullOrEmpty()) return

        val gameDataRecord = GameDataRecord(transactionKey = transactionKey, gameData = gameData)
        val jsonData = gameDataRecord.toJson()

        sharedPref.edit {
            putString("$KEY_GAME_DATA$itemId", jsonData)
        }
    }

    /**
     * Update game data for a specific item ID with order ID mapping
     */
    fun updateGameData(itemId: String, orderId: String) {
        // Returns silently when no record exists or the stored JSON cannot be parsed.
        val existingData = getGameDataRecord(itemId) ?: return

        val updatedData = existingData.copy(orderId = orderId)
        val jsonData = updatedData.toJson()

        sharedPref.edit {
            putString("$KEY_GAME_DATA$itemId", jsonData)
        }
    }

    /**
     * Get game data for a specific item ID
     */
    fun getGameDataRecord(itemId: String): GameDataRecord? {
        val jsonData = sharedPref.getString("$KEY_GAME_DATA$itemId", null)
        return if (jsonData.isNullOrEmpty()) {
            null
        } else {
            runCatching {
                GsonFactory.gson.fromJson(jsonData, GameDataRecord::class.java)
            }.getOrNull()
        }
    }

    /**
     * Clear game data for a specific item ID
     */
    fun clearGameData(itemId: String) {
        sharedPref.edit {
            remove("$KEY_GAME_DATA$itemId")
        }
    }

    /**
     * The JSON names differ from the property names: transactionKey is stored as "account" and
     * gameData as "data".
     */
    data class GameDataRecord(
        @SerializedName("account")
        var transactionKey: String = "",
        @SerializedName("data")
        var gameData: String = "",
        @SerializedName("order_id")
        var orderId: String? = null
    ) {
        fun toJson(): String = GsonFactory.gson.toJson(this)
    }
}
