/*
 * Marks an Int property, local or parameter as holding an event code; SOURCE retention keeps it
 * out of compiled classes.
 */
package com.ixtefen.sdk.android.utils

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.PROPERTY,
    AnnotationTarget.FIELD,
    AnnotationTarget.LOCAL_VARIABLE,
    AnnotationTarget.VALUE_PARAMETER
)
annotation class Event
