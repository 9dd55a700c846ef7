package com.ixtefen.sdk.android.login.handler

/**
 * Marks an Int that holds a login platform type (see model.PlatformType).
 */
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class LoginPlatformType
