/*
 * This source-retained marker annotation tags parameters, fields, functions, properties and locals
 * that hold a payment channel id. Its companion holds the known id strings as constants, and the
 * annotation itself leaves nothing in compiled code.
 */
package com.ixtefen.sdk.android.payment.internal

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Suppress("UndocumentedPublicFunction")
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.FIELD,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class PaymentChannel {

    companion object {
        const val CHANNEL_DUMMY = "999999"
        const val CHANNEL_GOOGLE = "201069"
        const val CHANNEL_HUAWEI = "201122"
    }
}
