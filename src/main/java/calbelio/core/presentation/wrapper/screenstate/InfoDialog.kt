/*
 * Shows a modal dialog for an InfoMessage, choosing its look by subtype: Success gets a custom
 * card with a green-tinted check icon, centred title text and an OK button, while Error and
 * General each get a plain AlertDialog with the text and an OK text button. Each way of closing,
 * whether the OK button or a dismiss request such as back or an outside tap, only calls onDismiss.
 * Nothing here hides the dialog, so it stays visible until the caller stops composing InfoDialog.
 */
package calbelio.core.presentation.wrapper.screenstate

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import io.github.calbelio.client.generated.resources.Res
import io.github.calbelio.client.generated.resources.checked
import org.jetbrains.compose.resources.painterResource
import calbelio.core.presentation.GREEN
import calbelio.core.presentation.InfoMessage

@Composable
fun InfoDialog(
    message: InfoMessage,
    onDismiss: () -> Unit,
) {
    // Error and General render identically, and only Success differs, so editing one AlertDialog
    // branch leaves the other unchanged.
    when (message) {
        is InfoMessage.Success -> {
            Dialog(
                onDismissRequest = {
                    onDismiss()
                }
            ) {
                // The Surface supplies the background and rounded shape that a bare Dialog lacks.
                // RoundedCornerShape(10) is a percent of the shorter side, so the corner radius
                // grows with the card size.
                Surface(
                    shape = RoundedCornerShape(10)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The icon is decorative, hence the null content description. The tint
                        // recolours the drawable to GREEN whatever its own colours are.
                        Image(
                            painter = painterResource(Res.drawable.checked),
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            colorFilter = ColorFilter.tint(GREEN)
                        )
                        Text(
                            text = message.text,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Button(
                            onClick = {
                                onDismiss()
                            }
                        ) {
                            Text("OK")
                        }
                    }
                }
            }
        }

        is InfoMessage.Error -> {
            // The message goes in the text slot with no title, so the dialog shows only the text
            // and the confirm button.
            AlertDialog(
                onDismissRequest = {
                    onDismiss()
                },
                text = {
                    Text(text = message.text)
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            onDismiss()
                        }
                    ) {
                        Text("OK")
                    }
                }
            )
        }

        is InfoMessage.General -> {
            AlertDialog(
                onDismissRequest = {
                    onDismiss()
                },
                text = {
                    Text(text = message.text)
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            onDismiss()
                        }
                    ) {
                        Text("OK")
                    }
                }
            )
        }
    }
}
