package com.fenranix.app.data.model

/**
 * Per-school feature toggles. Every flag defaults to true.
 */
data class SchoolFeatures(
    val card: Boolean = true,
    val meal: Boolean = true,
    val lib: Boolean = true,
    val map: Boolean = true,
    val net: Boolean = true,
    val klass: Boolean = true,
    val score: Boolean = true,
    val print: Boolean = true,
) {
    /** Feature id → on? Unknown ids read true. */
    fun byId(id: String): Boolean = when (id) {
        "card" -> card
        "meal" -> meal
        "lib" -> lib
        "map" -> map
        "net" -> net
        "class" -> klass
        "score" -> score
        "print" -> print
        else -> true
    }

    /** Copy with one flag set; unknown ids return this unchanged. */
    fun withId(id: String, value: Boolean): SchoolFeatures = when (id) {
        "card" -> copy(card = value)
        "meal" -> copy(meal = value)
        "lib" -> copy(lib = value)
        "map" -> copy(map = value)
        "net" -> copy(net = value)
        "class" -> copy(klass = value)
        "score" -> copy(score = value)
        "print" -> copy(print = value)
        else -> this
    }

    /** Number of enabled features. */
    val count: Int get() = listOf(card, meal, lib, map, net, klass, score, print).count { it }
}
