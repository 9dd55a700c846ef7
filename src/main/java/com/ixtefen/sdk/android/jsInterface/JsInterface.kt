package com.ixtefen.sdk.android.jsInterface

/**
 * An object added to SDK web views; pages reach it as window.<name>.
 */
interface JsInterface {
    val name: String
}
