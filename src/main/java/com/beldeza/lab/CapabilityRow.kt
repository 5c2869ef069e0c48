/*
 * Holds one entry of the capability table: a feature name, its support level and a short
 * explanation.
 */
package com.beldeza.lab

data class CapabilityRow(
    val title: String,
    val level: Level,
    val note: String,
) {
    enum class Level { GUARANTEED, BEST_EFFORT, UNSUPPORTED }
}
