package com.fenranix.app.data.remote

/** Quota error reported by an AI provider, with its status code. */
class AiQuotaException(val status: Int, message: String) : RuntimeException(message)
