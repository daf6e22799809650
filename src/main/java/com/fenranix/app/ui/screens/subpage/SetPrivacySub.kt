/*
 * Shows the privacy screen: profile-visibility toggles bound to the settings state, and a location
 * permission row. The row's granted flag is checked once, when the screen first composes, and
 * after that it changes only from the permission launcher's result.
 */
package com.fenranix.app.ui.screens.subpage

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.fenranix.app.ui.state.AppViewModel

/** 隐私设置：资料可见范围两项开关，及校园导航所需的定位权限。 */
@Composable
fun SetPrivacySub(viewModel: AppViewModel) {
    val s by viewModel.state.collectAsState()
    val ctx = LocalContext.current
    // remember keeps the first check, so a permission changed outside this screen shows up only
    // after the screen leaves composition and enters it again.
    val locationGranted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        locationGranted.value = granted
    }
    BodyPad {
        SubSection("资料可见性")
        Panel { ProfileVisibilityToggles(s.settings, viewModel) }
        SubSection("系统权限")
        Panel { SetPrivacySubLocationRow(locationLauncher, locationGranted) }
    }
}
