package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectTemplates
import com.bradania.latex.core.Texts

@Composable
internal fun templateCreateButton(
    model: AppModel,
    name: MutableState<String>,
    onCreate: (Project) -> Unit,
    template: MutableState<ProjectTemplate>,
    error: MutableState<String?>,
    texts: Texts,
) {
    // The button stays disabled while the project name is blank.
    TextButton(
        onClick = {
            runCatching {
                // Any exception from building the template files or creating the project is caught
                // and shown through the error state, so onCreate runs only after a successful
                // create. The name and template are read when the button is clicked.
                model.library.create(
                    name = projectName(name),
                    files = ProjectTemplates.files(
                        selectedTemplate(template),
                        templateFileFilter(model.platform),
                    ),
                    mainDocument = selectedTemplate(template).main,
                )
            }.onSuccess(onCreate)
                .onFailure { setError(error, it.message) }
        },
        enabled = projectName(name).isNotBlank(),
    ) { Text(texts.create) }
}

@Composable
internal fun templateCancelButton(onDismiss: () -> Unit, texts: Texts) {
    TextButton(onClick = onDismiss) { Text(texts.cancel) }
}

@Composable
fun LicencesDialog(licences: List<Licence>, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    // A null selection means the list view. The selection survives recomposition but starts again
    // at null each time the dialog enters composition.
    val selected = remember { mutableStateOf<Licence?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(selectedLicence(selected)?.name ?: texts.licences) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // A non-null selection shows that licence's full text. Only a null selection falls
                // through to the clickable list, where each name takes its direction from its own
                // characters.
                selectedLicence(selected)?.let { licence ->
                    // Licence texts are always laid out left to right.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        Text(
                            licence.text,
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                } ?: licences.forEach { licence ->
                    Text(
                        licence.name,
                        style = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Content),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { setLicence(selected, licence) }
                            .padding(vertical = 10.dp),
                    )
                    // A divider follows every entry, including the last.
                    HorizontalDivider()
                }
            }
        },
        confirmButton = { licenceConfirmButton(onDismiss, selected, texts) },
    )
}

private fun selectedLicence(selected: MutableState<Licence?>): Licence? = selected.value
