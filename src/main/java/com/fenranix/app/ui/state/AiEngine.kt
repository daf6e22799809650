/*
 * Enumerates the two AI engine kinds, LOCAL and CLOUD.
 */
package com.fenranix.app.ui.state

enum class AiEngine { LOCAL, CLOUD }
