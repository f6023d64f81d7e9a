package com.elvero.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * Starts the app in its host: MainActivity under Robolectric, as a tap on its launcher icon
 * would, and prints what its first screen shows, talking to the backend stand-in (stubs/) on a
 * free port. Run by README's start command, not by `mvn test`.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestBackend()).around(compose)

    @Test
    fun start() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Paket Langganan")).fetchSemanticsNodes().isNotEmpty() }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("=== First screen ===\n" + texts.joinToString("\n"))
    }
}
