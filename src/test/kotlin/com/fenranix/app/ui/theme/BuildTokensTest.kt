/*
 * Tests buildTokens for the MINT palette in both modes: accent and accent2 carry over, accentInk
 * is accent2 in dark and accent in light, accentSoft's alpha is 0.2 in dark and 0.12 in light, and
 * the backgrounds differ.
 */
package com.fenranix.app.ui.theme

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class BuildTokensTest {
    @Test fun thePaletteCarriesIntoBothModesAndOnlyInkAndSoftFollowTheMode() {
        val dark = buildTokens(Palette.MINT, dark = true)
        val light = buildTokens(Palette.MINT, dark = false)
        assertEquals(Palette.MINT.accent, dark.accent)
        assertEquals(light.accent2, dark.accent2)
        assertEquals(Palette.MINT.accent2, dark.accentInk)
        assertEquals(Palette.MINT.accent, light.accentInk)
        assertEquals(0.2f, dark.accentSoft.alpha, 0.01f)
        assertEquals(0.12f, light.accentSoft.alpha, 0.01f)
        assertNotEquals(dark.bg, light.bg)
        // glow truncates each 0..1 channel times 255
        assertEquals(Triple(91, 91, 240), buildTokens(Palette.INDIGO, dark = false).accentGlow)
    }
}
