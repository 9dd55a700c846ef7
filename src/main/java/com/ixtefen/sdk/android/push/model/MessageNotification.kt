/*
 * Immutable notification data that can only be made through Builder, since the constructor is
 * private. The SerializedName keys let Gson read and write it as id, title and message.
 */
package com.ixtefen.sdk.android.push.model

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.push.LocalNotificationManager

/**
 * A push or local notification as the game receives it.
 */
class MessageNotification private constructor(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("message") val message: String
) {
    /**
     * Without setNotificationId, build gives a generated id.
     */
    class Builder {
        private var id: Int? = null
        private var title: String = ""
        private var message: String = ""

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setNotificationId(id: Int): Builder {
            this.id = id
            return this
        }

        /**
         * An id is generated only when none was set, and title and message default to empty
         * strings.
         */
        fun build(): MessageNotification =
            MessageNotification(id ?: LocalNotificationManager.generateNotificationId(), title, message)
    }
}
