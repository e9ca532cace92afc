/*
 * Shows the app's update prompts from the model's update state: a full-screen screen that blocks
 * use of the app, and a dismissible dialog announcing an available update. The blocking screen is
 * a centred, scrolling column with a title, a message, an update button and an optional quit
 * button. The dialog appears only when no intro is visible and a notice is pending, and every
 * dialog action clears that notice.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * blocking screen that offers no way onward except updating, or quitting when onQuit is non-null
 */
@Composable
fun AppUpdateBlock(model: AppModel, onQuit: (() -> Unit)?) {
    val texts = LocalTexts.current
    val updates = model.updates
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // maxHeight from the constraints sets the scrolling box's minimum height, so short content
        // sits centred on screen while tall content, such as text at large font scales, can still
        // scroll
        BoxWithConstraints(Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // width is capped at 480dp so the column stays narrow on wide screens, and the
                // padding is applied inside that cap
                Column(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // heading semantics let screen readers jump straight to the title
                    Text(
                        text = texts.updateRequiredTitle,
                        modifier = Modifier.semantics { heading() },
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // the message is built from the current text set, so it follows the texts
                    // supplied through LocalTexts
                    Text(
                        text = updates.message(texts),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // update() is called here with no argument, whereas the dialog passes its
                    // notice
                    Button(
                        onClick = { updates.update() },
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        Text(texts.update)
                    }
                    // the quit button is only offered when a quit action is given
                    onQuit?.let {
                        TextButton(onClick = it) { Text(texts.quit) }
                    }
                }
            }
        }
    }
}

@Composable
fun AppUpdateNotice(model: AppModel) {
    val texts = LocalTexts.current
    val updates = model.updates
    // not shown while the intro is visible
    if (model.onboarding.introVisible) return
    // with no pending notice nothing is drawn
    val notice = updates.notice ?: return
    AlertDialog(
        onDismissRequest = { updates.dismissNotice() },
        title = { Text(texts.updateAvailableTitle) },
        text = notice.version?.let { version ->
            { Text(texts.updateAvailableBody(version)) }
        },
        confirmButton = {
            TextButton(onClick = {
                updates.dismissNotice()
                updates.update(notice)
            }) { Text(texts.update) }
        },
        dismissButton = {
            TextButton(onClick = { updates.dismissNotice() }) { Text(texts.later) }
        },
    )
}
