/*
 * Immutable value with an enabled flag and display texts, disabled by default.
 */
package com.renvoro.app

data class AppMove(
    val enabled: Boolean = false,
    val url: String = "",
    val title: String = "",
    val message: String = "",
    val button: String = "Baixar o app novo",
)
