package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Request body that sets a user's account status.
 *
 * @property id     id of the user to update
 * @property status new account status
 */
@Serializable
data class UserStatusRequest(val id: String, val status: String)
