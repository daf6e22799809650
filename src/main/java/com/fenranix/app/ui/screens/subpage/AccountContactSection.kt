/*
 * Renders the phone and e-mail rows of an account form as a Compose content block. Both values are
 * read from a shared draft UserProfile state. Each row gets a change handler that writes a copy of
 * the current profile, with that one property replaced, back into the same draft. Handlers are
 * cached in the composer's remembered slots, each in its own keyed replace group, and the rows are
 * emitted in a fixed order: phone first, then e-mail.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.input.KeyboardType
import com.fenranix.app.data.model.UserProfile

// Contact panel of the account settings page: phone and e-mail.
internal class AccountContactSection(
    private val draft: MutableState<UserProfile>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * The suppression covers the casts of values pulled from the composer's remembered slots back
     * to (String) -> Unit before they are handed to AccountField.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(sub: ColumnScope, composer: Composer, changed: Int) {
                    sourceInformation(composer, "C2242@117130L34,2242@117067L97,2243@117253L34,2243@117177L110:ContentSubPages.kt#wxqwes")
                    // When the changed flags match this pattern and the composer reports it may
                    // skip, the whole group is skipped and no row is re-emitted. The early return
                    // also bypasses the trace start, so no trace end is owed.
                    if ((changed and 0x11) == 16 && composer.skipping) {
                        composer.skipToGroupEnd()
                        return
                    }
                    if (isTraceInProgress()) {
                        traceEventStart(-1990047846, changed, -1, "com.fenranix.app.ui.screens.subpage.SetAccountSub.<anonymous>.<anonymous> (ContentSubPages.kt:2242)")
                    }
                    val phone = draft.value.phone
                    val phoneType = KeyboardType.Phone
                    val state = draft
                    composer.startReplaceGroup(-1363501)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    // The handler is rebuilt only when draft is a different state object from the
                    // last pass or the slot is still empty. Otherwise the same lambda instance is
                    // reused, so AccountField sees an unchanged argument.
                    val invalidPhone = composer.changed(state)
                    var onPhone = composer.rememberedValue()
                    if (invalidPhone || onPhone == Composer.Companion.Empty) {
                        // The handler reads state.value when it is invoked, not the phone captured
                        // above. Edits made to other fields since this composition are therefore
                        // kept in the copy.
                        onPhone = { it: String ->
                            state.value = state.value.copy(phone = it)
                        }
                        composer.updateRememberedValue(onPhone)
                    }
                    composer.endReplaceGroup()
                    AccountField("手机", phone, phoneType, false, onPhone as (String) -> Unit, composer, 390, 8)
                    val mailInput = draft.value.email
                    val emailType = KeyboardType.Email
                    composer.startReplaceGroup(-1359565)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    // The e-mail handler lives in its own replace group with a different key, so
                    // its remembered slot never mixes with the phone handler's.
                    val invalidEmail = composer.changed(state)
                    var onEmail = composer.rememberedValue()
                    if (invalidEmail || onEmail == Composer.Companion.Empty) {
                        onEmail = { it: String ->
                            state.value = state.value.copy(email = it)
                        }
                        composer.updateRememberedValue(onEmail)
                    }
                    composer.endReplaceGroup()
                    AccountField("邮箱", mailInput, emailType, true, onEmail as (String) -> Unit, composer, 3462, 0)
                    // This closes the trace section opened at the top. Start and end are each
                    // guarded by the same tracing check.
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
    }
}
