@file:JvmName("CampusAuthStoreKt")

package com.fenranix.app.data.campus

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** 通用 CAS 凭据的专属 DataStore——见 [com.fenranix.app.data.campus.CampusAuthStore]。 */
internal val Context.campusAuthDataStore by preferencesDataStore("campus_auth")
