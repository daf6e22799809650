package com.fenranix.app.ui.theme

import androidx.compose.material3.Typography

/** Material's default type scale; the screens give each Text its own size and weight. */
val appTypography = Typography()
