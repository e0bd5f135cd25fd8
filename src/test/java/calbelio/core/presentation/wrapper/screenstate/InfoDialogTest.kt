/*
 * Renders InfoDialog once per InfoMessage variant. Each time it checks that the text is on screen
 * and that clicking OK calls the dismiss callback exactly once.
 */
package calbelio.core.presentation.wrapper.screenstate

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import calbelio.core.presentation.InfoMessage
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class InfoDialogTest {
    @Test
    fun eachMessageShowsItsTextAndOkDismisses() {
        for (message in listOf(InfoMessage.Success("Saved"), InfoMessage.Error("Failed"), InfoMessage.General("Note"))) {
            // The counter is reset per message and checked after runComposeUiTest returns, so a
            // missing or repeated call fails for that variant.
            var dismissed = 0
            runComposeUiTest {
                setContent { InfoDialog(message) { dismissed++ } }
                onNodeWithText(message.text).assertExists()
                onNodeWithText("OK").performClick()
            }
            assertEquals(1, dismissed, "OK on $message")
        }
    }
}
