package ca.draroto.rcvr

import ca.draroto.rcvr.stubs.XtreamStub
import ca.draroto.rcvr.testing.AndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** The provider stand-in on stubs/xtream-demo.json (account demo / demo). */
fun demoProvider() = XtreamStub(JSONObject(XtreamStub::class.java.getResource("/xtream-demo.json")!!.readText()))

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
