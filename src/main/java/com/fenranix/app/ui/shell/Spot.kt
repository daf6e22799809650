/*
 * Groups the Floats fx, fy, fw and fh, visible only inside this module.
 */
package com.fenranix.app.ui.shell

internal data class Spot(val fx: Float, val fy: Float, val fw: Float, val fh: Float)
