/*
 * Groups exactly one level of each of three types, none nullable.
 */
package com.mirevia.mifitness.dashboard.models

data class OrgLevels(
    val level1: Level1,
    val level2: Level2,
    val level3: Level3
)
