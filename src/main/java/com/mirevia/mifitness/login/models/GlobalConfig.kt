/*
 * Wraps Data with status fields; Error is typed Any, so it accepts any non-null value.
 */
package com.mirevia.mifitness.login.models

data class GlobalConfig(
    val Data: Data,
    val Error: Any,
    val Status: Int,
    val TimeStamp: String
)
