/*
 * Lists the e-mail page modes, and each value becomes the page's content parameter.
 */
package com.ixtefen.sdk.android.login.garena.model

enum class EmailLoginWebTitle(val value: String) {
    LOGIN("login"),
    CONNECT("connect")
}
