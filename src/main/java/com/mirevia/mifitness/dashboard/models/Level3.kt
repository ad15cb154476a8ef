/*
 * Third two-string level value; OrgLevels requires one of each type.
 */
package com.mirevia.mifitness.dashboard.models

data class Level3(
    val levelName: String,
    val orgEntity: String
)
