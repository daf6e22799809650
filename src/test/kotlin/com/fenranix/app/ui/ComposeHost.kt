package com.fenranix.app.ui

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Declares ComponentActivity, the activity that createComposeRule() starts and that the app's own manifest doesn't
 * list (Robolectric reads no merged manifest). Use it as `@get:Rule(order = 0)`, with the compose rule at order 1.
 */
class ComposeHostRule : TestRule {
    override fun apply(base: Statement, description: org.junit.runner.Description) = object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName }
            )
            base.evaluate()
        }
    }
}
