/*
 * Immutable value pairing levelName with orgEntity; equality compares both strings.
 */
package com.mirevia.mifitness.dashboard.models

data class Level1(
    val levelName: String,
    val orgEntity: String
)
