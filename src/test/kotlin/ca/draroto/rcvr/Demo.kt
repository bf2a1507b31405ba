package ca.draroto.rcvr

import ca.draroto.rcvr.stubs.XtreamStub
import ca.draroto.rcvr.testing.AndroidComposeRule
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** The provider stand-in on stubs/xtream-demo.json (account demo / demo). */
fun demoProvider(change: JSONObject.() -> Unit = {}) =
    XtreamStub(JSONObject(XtreamStub::class.java.getResource("/xtream-demo.json")!!.readText()).apply(change))

/** A source of that provider, saved before the app starts as if the user had added it. */
fun saveDemoSource(provider: XtreamStub, password: String = "demo"): Source {
    val source = Source(name = "Démo", server = provider.address, username = "demo", password = password)
    Vault(RuntimeEnvironment.getApplication()).save(listOf(source))
    return source
}

fun AndroidComposeRule<*>.click(text: String) = onNodeWithText(text).performClick()

fun AndroidComposeRule<*>.type(label: String, text: String) = onNodeWithText(label).performTextReplacement(text)

/** Clicks the index-th node (in window order) that shows text, for labels that repeat. */
fun AndroidComposeRule<*>.clickNth(text: String, index: Int) {
    val node = allNodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }[index]
    node.config[SemanticsActions.OnClick].action!!()
    waitForIdle()
}

/** The texts on screen, in window order. */
fun AndroidComposeRule<*>.texts() = allNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Types into the index-th text field on screen, for fields whose label is not shown. */
fun AndroidComposeRule<*>.typeInField(index: Int, text: String) {
    allNodes().filter { it.config.contains(SemanticsActions.SetText) }[index].config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    waitForIdle()
}

/** Flips the index-th switch or checkbox on screen. */
fun AndroidComposeRule<*>.toggle(index: Int) {
    allNodes().filter { it.config.contains(SemanticsProperties.ToggleableState) && it.config.contains(SemanticsActions.OnClick) }[index]
        .config[SemanticsActions.OnClick].action!!()
    waitForIdle()
}

/** Another device's storage: the same app, with its own saved data. */
class OtherDevice(base: Context) : ContextWrapper(base) {
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("other-$name", mode)
}

/** Whether a node shows text and can be used. */
fun AndroidComposeRule<*>.enabled(text: String) =
    onNodeWithText(text).count() == 1 && !onNodeWithText(text).fetch().config.contains(SemanticsProperties.Disabled)

/** Starts the app on the demo server and opens "À la demande". */
fun AndroidComposeRule<*>.openCatalogue(provider: XtreamStub) {
    saveDemoSource(provider)
    start()
    onNodeWithContentDescription("Menu").performClick()
    click("À la demande")
    waitUntil { exists("Rires en ville") }
}
