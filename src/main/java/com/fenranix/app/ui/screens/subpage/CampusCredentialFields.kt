/*
 * Renders account and password inputs stacked in a padded column. Each input is bound to its own
 * MutableState owned by the caller, and typing replaces that state's value, which recomposes the
 * input that reads it.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 账号与密码输入面板 */
internal class CampusCredentialFields(private val userDelegate: MutableState<String>, private val passDelegate: MutableState<String>) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            CredField("学号 / 账号", userDelegate.value) { userDelegate.value = it }
            Spacer(Modifier.height(10.dp))
            // secret = true is passed only for the password input, and the 10 dp spacer above
            // separates it from the account input.
            CredField("密码", passDelegate.value, secret = true) { passDelegate.value = it }
        }
    }
}
