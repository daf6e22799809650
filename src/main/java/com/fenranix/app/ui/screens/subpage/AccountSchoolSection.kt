/*
 * Renders the school rows of an account form as a Compose content block, bound to a shared draft
 * UserProfile state: student number, college, major, campus and enrollment year. Each row reads
 * its value from draft.value and gets a handler cached in its own keyed replace group. That
 * handler writes a copy of the current profile, with one property changed, back into draft. The
 * four text rows pass input through unchanged. The enrollment year is an Int, so it is shown as
 * text with 0 rendered blank, and typed input is reduced to digits before parsing.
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

// School info panel of the account settings page: student number, college, major, campus, enrollment year.
internal class AccountSchoolSection(
    private val draft: MutableState<UserProfile>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * The suppression covers casting the remembered slot values back to (String) -> Unit for the
     * AccountField calls.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(sub: ColumnScope, composer: Composer, changed: Int) {
                    sourceInformation(composer, "C2230@116423L38,2230@116387L74,2231@116508L36,2231@116474L70,2232@116589L34,2232@116557L66,2233@116669L35,2233@116636L68,2235@116873L127,2234@116717L283:ContentSubPages.kt#wxqwes")
                    // When the changed flags match and the composer is skipping, all five rows are
                    // skipped. The return comes before the trace start, so the trace end is never
                    // owed.
                    if ((changed and 0x11) == 16 && composer.skipping) {
                        composer.skipToGroupEnd()
                        return
                    }
                    if (isTraceInProgress()) {
                        traceEventStart(-1105312039, changed, -1, "com.fenranix.app.ui.screens.subpage.SetAccountSub.<anonymous>.<anonymous> (ContentSubPages.kt:2230)")
                    }
                    // Reading draft.value here subscribes this block to the state, so every
                    // handler write leads to a new pass that shows the updated profile.
                    val studentNo = draft.value.studentNo
                    val state = draft
                    composer.startReplaceGroup(-1386121)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    // The handler is rebuilt only when draft is a different state object or
                    // nothing is cached yet. The otherwise stable lambda lets AccountField see an
                    // unchanged argument.
                    val invalidStudentNo = composer.changed(state)
                    var onStudentNo = composer.rememberedValue()
                    if (invalidStudentNo || onStudentNo == Composer.Companion.Empty) {
                        // The profile is copied from state.value at call time, so concurrent edits
                        // to other fields in the same draft are preserved.
                        onStudentNo = { it: String ->
                            state.value = state.value.copy(studentNo = it)
                        }
                        composer.updateRememberedValue(onStudentNo)
                    }
                    composer.endReplaceGroup()
                    AccountField("学号", studentNo, KeyboardType.Unspecified, false, onStudentNo as (String) -> Unit, composer, 6, 12)
                    val college = draft.value.college
                    composer.startReplaceGroup(-1383403)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    // Each row's handler sits in a separate replace group with a distinct key, so
                    // reordering or removing one group shifts no other cached slot.
                    val invalidCollege = composer.changed(state)
                    var onCollege = composer.rememberedValue()
                    if (invalidCollege || onCollege == Composer.Companion.Empty) {
                        onCollege = { it: String ->
                            state.value = state.value.copy(college = it)
                        }
                        composer.updateRememberedValue(onCollege)
                    }
                    composer.endReplaceGroup()
                    AccountField("学院", college, KeyboardType.Unspecified, false, onCollege as (String) -> Unit, composer, 6, 12)
                    val major = draft.value.major
                    composer.startReplaceGroup(-1380813)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    val invalidMajor = composer.changed(state)
                    var onMajor = composer.rememberedValue()
                    if (invalidMajor || onMajor == Composer.Companion.Empty) {
                        onMajor = { it: String ->
                            state.value = state.value.copy(major = it)
                        }
                        composer.updateRememberedValue(onMajor)
                    }
                    composer.endReplaceGroup()
                    AccountField("专业", major, KeyboardType.Unspecified, false, onMajor as (String) -> Unit, composer, 6, 12)
                    val campus = draft.value.campus
                    composer.startReplaceGroup(-1378252)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    val invalidCampus = composer.changed(state)
                    var onCampus = composer.rememberedValue()
                    if (invalidCampus || onCampus == Composer.Companion.Empty) {
                        onCampus = { it: String ->
                            state.value = state.value.copy(campus = it)
                        }
                        composer.updateRememberedValue(onCampus)
                    }
                    composer.endReplaceGroup()
                    AccountField("校区", campus, KeyboardType.Unspecified, false, onCampus as (String) -> Unit, composer, 6, 12)
                    // A stored 0 is shown as an empty field rather than "0". Clearing the field
                    // therefore shows blank again, since the handler stores 0 for empty input.
                    val yrsInput = if (draft.value.enrollmentYears == 0) "" else draft.value.enrollmentYears.toString()
                    val number = KeyboardType.Number
                    composer.startReplaceGroup(-1371632)
                    sourceInformation(composer, "CC(remember):ContentSubPages.kt#9igjgp")
                    val invalidYears = composer.changed(state)
                    var onYears = composer.rememberedValue()
                    if (invalidYears || onYears == Composer.Companion.Empty) {
                        // Example: typing "20a24x5" yields the digits "20245", which are cut to
                        // "2024" and stored as 2024. Typing only letters leaves "", which fails to
                        // parse and is stored as 0, so the field then shows blank.
                        onYears = { entered: String ->
                            // Keep only digits, at most four of them; anything unparsable becomes 0
                            state.value = state.value.copy(enrollmentYears = entered.filter { it.isDigit() }.take(4).toIntOrNull() ?: 0)
                        }
                        composer.updateRememberedValue(onYears)
                    }
                    composer.endReplaceGroup()
                    // The displayed text comes from the stored Int, not from the raw input. Any
                    // non-digit characters or a fifth digit vanish on the next pass.
                    AccountField("入学年份", yrsInput, number, true, onYears as (String) -> Unit, composer, 3462, 0)
                    // This closes the trace section opened at the top of invoke, under the same
                    // tracing check.
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
    }
}
