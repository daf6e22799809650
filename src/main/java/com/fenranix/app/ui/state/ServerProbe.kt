/*
 * Connection probe states held by ServerConfig, which defaults to IDLE.
 */
package com.fenranix.app.ui.state

enum class ServerProbe { IDLE, TESTING, OK, FAILED }
