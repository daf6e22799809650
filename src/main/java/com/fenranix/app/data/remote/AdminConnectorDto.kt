/*
 * Holds one admin connector record as plain strings for kotlinx.serialization.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is absent.
 */
@Serializable
data class AdminConnectorDto(
    val id: String,
    val name: String,
    val ver: String,
    val status: String,
    val auth: String,
    val size: String,
    val updated: String,
)
