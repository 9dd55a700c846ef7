/*
 * Holds the '#' delimiter and the 1024 game data limit for payment code.
 */
package com.ixtefen.sdk.android.payment

object PaymentConstants {
    const val DELIMITER = "#"
    const val GAME_DATA_LIMIT = 1024
}
