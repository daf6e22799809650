/*
 * Renders the privacy subpage's location-permission row, whose trailing label reflects the current
 * grant state.
 */
package com.fenranix.app.ui.screens.subpage

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenranix.app.ui.theme.Brand

@Composable
internal fun SetPrivacySubLocationRow(
    locationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    locationGranted: MutableState<Boolean>
) {
    NavRow("pin", Brand.success, "校园导航定位权限", "用于校园地图定位与导航", if (locationGranted.value) "已授权" else "去授权", true,
        onClick = {
            if (!locationGranted.value) {
                locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        })
}
