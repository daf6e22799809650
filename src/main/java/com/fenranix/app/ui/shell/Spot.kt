package com.fenranix.app.ui.shell

/**
 * File-private: only declarations in this file can create or use it.
 */
private data class Spot(val fx: Float, val fy: Float, val fw: Float, val fh: Float)
