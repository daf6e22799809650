/*
 * Renders the personal rows of an account form as a Compose content block, bound to one shared
 * draft UserProfile state: name, gender, birth date, native place and ID card number. Text and
 * gender rows each get a cached handler that copies the current profile with one property replaced
 * and stores the copy back into draft. Birth date is not typed in. Its row shows the stored value,
 * or a not-set placeholder, and its handler passes the held Context and the draft state to
 * pickBirth. Every handler is cached in its own keyed replace group, and the rows follow a fixed
 * order.
 */
package com.fenranix.app.ui.screens.subpage

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.input.KeyboardType
import com.fenranix.app.data.model.UserProfile

// Personal info panel of the account settings page: name, gender, birth date, native place, ID card number.
internal class AccountPersonalSection(
    private val draft: MutableState<UserProfile>,
    private val ctx: Context,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * The suppression covers the casts of remembered slot values back to the function types that
     * AccountField, AccountGenderRow and AccountNavRow take.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(sub: ColumnScope, composer: Composer, changed: Int) {
                    sourceInformation(composer, "C2221@115934L33,2221@115903L64,2222@116011L35,2222@115980L66,2223@116116L15,2223@116059L72,2224@116182L40,2224@116144L78,2225@116285L37,2225@116235L87:ContentSubPages.kt#wxqwes")
                    // When the changed flags match and the composer is skipping, all five rows are
                    // skipped. The early return comes before the trace start, so no trace end is
                    // needed.
                    if ((changed and 0x11) == 16 && composer.skipping) {
                        composer.skipToGroupEnd()
                        return
                    }
                    if (isTraceInProgress()) {
                        traceEventStart(-75887518, changed, -1, "com.fenranix.app.ui.screens.subpage.SetAccountSub.<anonymous>.<anonymous> (ContentSubPages.kt:2221)")
                    }
                    // A single snapshot read of draft.value per row makes this block read the
                    // state, so a new UserProfile written by any handler leads to a fresh pass.
                    val name = draft.value.name
                    val state = draft
                    composer.startReplaceGroup(-1401774)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    // The handler is rebuilt only when draft is a new state object or the slot is
                    // empty. Otherwise the cached lambda is reused across passes.
                    val invalidName = composer.changed(state)
                    var onName = composer.rememberedValue()
                    if (invalidName || onName == Composer.Companion.Empty) {
                        // The handler copies state.value at call time, so a name edit keeps every
                        // other field as it currently stands, even if other fields changed after
                        // this pass.
                        onName = { it: String ->
                            state.value = state.value.copy(name = it)
                        }
                        composer.updateRememberedValue(onName)
                    }
                    composer.endReplaceGroup()
                    AccountField("姓名", name, KeyboardType.Unspecified, false, onName as (String) -> Unit, composer, 6, 12)
                    val gender = draft.value.gender
                    composer.startReplaceGroup(-1399308)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    val invalidGender = composer.changed(state)
                    var onGender = composer.rememberedValue()
                    if (invalidGender || onGender == Composer.Companion.Empty) {
                        onGender = { it: String ->
                            state.value = state.value.copy(gender = it)
                        }
                        composer.updateRememberedValue(onGender)
                    }
                    composer.endReplaceGroup()
                    // AccountGenderRow receives the raw gender string and a handler that stores
                    // whatever string it is given. No check against a fixed set of values happens
                    // here.
                    AccountGenderRow(gender, onGender as (String) -> Unit, composer, 0)
                    // A blank or whitespace-only birthDate shows the not-set placeholder. The
                    // placeholder is only for display and is never written into the profile.
                    val birth = draft.value.birthDate.ifBlank { "未设置" }
                    composer.startReplaceGroup(-1395968)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    // The lambda captures both ctx and state, so a change in either invalidates
                    // it. Using or instead of || runs both checks on every pass, which keeps the
                    // number of composer comparisons the same each time.
                    val invalidBirth = composer.changed(state) or composer.changedInstance(ctx)
                    var onPickBirth = composer.rememberedValue()
                    if (invalidBirth || onPickBirth == Composer.Companion.Empty) {
                        // The handler itself does not change the profile. Any update to birthDate
                        // has to come through pickBirth, which gets the draft state.
                        onPickBirth = {
                            pickBirth(ctx, state)
                        }
                        composer.updateRememberedValue(onPickBirth)
                    }
                    composer.endReplaceGroup()
                    AccountNavRow("出生日期", birth, onPickBirth as () -> Unit, composer, 6)
                    val nativePlace = draft.value.nativePlace
                    composer.startReplaceGroup(-1393831)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    val invalidNativePlace = composer.changed(state)
                    var onNativePlace = composer.rememberedValue()
                    if (invalidNativePlace || onNativePlace == Composer.Companion.Empty) {
                        onNativePlace = { it: String ->
                            state.value = state.value.copy(nativePlace = it)
                        }
                        composer.updateRememberedValue(onNativePlace)
                    }
                    composer.endReplaceGroup()
                    AccountField("籍贯", nativePlace, KeyboardType.Unspecified, false, onNativePlace as (String) -> Unit, composer, 6, 12)
                    // The ID card number is stored exactly as typed. No filtering or format check
                    // happens in this block.
                    val id = draft.value.idCardNo
                    composer.startReplaceGroup(-1390538)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    val invalidId = composer.changed(state)
                    var onId = composer.rememberedValue()
                    if (invalidId || onId == Composer.Companion.Empty) {
                        onId = { it: String ->
                            state.value = state.value.copy(idCardNo = it)
                        }
                        composer.updateRememberedValue(onId)
                    }
                    composer.endReplaceGroup()
                    AccountField("身份证号", id, KeyboardType.Unspecified, true, onId as (String) -> Unit, composer, 3078, 4)
                    // This ends the trace section started at the top, under the same tracing
                    // check.
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
    }
}
