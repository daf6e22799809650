/*
 * Defines a fixed set of three action kinds: OPEN, PLAY and URGE.
 */
package com.fenranix.app.data.model

enum class ActionType {
    OPEN,
    PLAY,
    URGE,
}
