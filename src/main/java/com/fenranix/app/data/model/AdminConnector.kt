/*
 * Holds one connector's display fields, all kept as plain strings, including its status and auth
 * label.
 */
package com.fenranix.app.data.model

data class AdminConnector(
    val id: String,
    val name: String,
    val ver: String,
    val status: String,   // "enabled" | "disabled" | "update"
    val auth: String,
    val size: String,
    val updated: String,
)
