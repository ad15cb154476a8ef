/*
 * Same two-string shape as Level1, kept as a distinct type.
 */
package com.mirevia.mifitness.dashboard.models

data class Level2(
    val levelName: String,
    val orgEntity: String
)
