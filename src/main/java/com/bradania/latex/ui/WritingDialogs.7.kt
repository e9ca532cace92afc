package com.bradania.latex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectTemplate
import com.bradania.latex.core.ProjectTemplates

/**
 * Label takes the remaining width and pushes value to the right edge. strong applies SemiBold to
 * both texts, otherwise the typography default is used.
 */
@Composable
private fun CountRow(label: String, value: String, strong: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (strong) FontWeight.SemiBold else null
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (strong) FontWeight.SemiBold else null
        )
    }
}

/**
 * Dialog for creating a project from a template. Confirm always dismisses the dialog, whether
 * creation succeeded or failed. onCreated receives the new project only on success.
 */
@Composable
fun TemplateDialog(
    model: AppModel,
    templates: List<ProjectTemplate>,
    onCreated: (Project) -> Unit,
    onDismiss: () -> Unit
) {
    val texts = localTexts.current
    val language = texts.language
    // Localized template name, falling back to the template id
    fun nameOf(template: ProjectTemplate): String =
        ProjectTemplates.pick(template.names, language) ?: template.id
    // templates must not be empty, because first() throws on an empty list. The first entry starts
    // out selected even if its group is collapsed.
    var selected by remember { mutableStateOf(templates.first()) }
    // Keyed on selected, so choosing a different template discards any edited name and restarts
    // from that template's name.
    var name by remember(selected) { mutableStateOf(nameOf(selected)) }
    var selectedGroup by remember { mutableStateOf<String?>(null) }
    val groups = listOf(
        "general" to texts.templateGroupGeneral,
        "journal" to texts.templateGroupJournal,
        "cjk" to texts.templateGroupCjk
    )
    // Templates whose group is not listed above are shown ungrouped at the end
    val knownGroups = groups.map { it.first }.toSet()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    runCatching {
                        // Whatever is in the field is passed through unchecked, including an empty
                        // name. runCatching also catches exceptions thrown by onCreated, and those
                        // show the same failure toast.
                        val project = model.createProjectFromTemplate(name, selected.id)
                        onCreated(project)
                    }.onFailure { toast(model.context, texts.toastFailed) }
                    onDismiss()
                }
            ) { Text(texts.create) }
        },
        dismissButton = { TextButton(onDismiss) { Text(texts.cancel) } },
        title = { Text(texts.newFromTemplate) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // The name field is the first lazy item, so it scrolls away with the list once
                // content exceeds the 420dp cap.
                item {
                    BasicTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                        decorationBox = { inner ->
                            Box(
                                Modifier
                                    .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outline), RoundedCornerShape(16.dp))
                                    .padding(horizontal = 14.dp, vertical = 10.dp)
                            ) {
                                // The placeholder is drawn first, so inner() paints the text field
                                // over it.
                                if (name.isEmpty()) {
                                    Text(texts.title, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                inner()
                            }
                        }
                    )
                }
                items(groups) { group ->
                    val groupTemplates = templates.filter { it.group == group.first }
                    // A listed group with no templates still takes a lazy item, but it draws
                    // nothing, not even a header.
                    if (groupTemplates.isNotEmpty()) {
                        // Only one group can be open at a time. Opening another group closes this
                        // one, and tapping the open header collapses it to null.
                        val expanded = selectedGroup == group.first
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { selectedGroup = if (expanded) null else group.first }
                                .padding(vertical = 8.dp, horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                group.second,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Icon(
                                if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        if (expanded) {
                            groupTemplates.forEach { template ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable {
                                            selected = template
                                            // This is needed besides the remember key on name.
                                            // Re-tapping the already selected template does not
                                            // change the key, but it still resets an edited name.
                                            name = nameOf(template)
                                        }
                                        .padding(vertical = 9.dp, horizontal = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        nameOf(template),
                                        modifier = Modifier.weight(1f),
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.Medium
                                    )
                                    // Identity comparison, so the check mark follows the exact
                                    // instance chosen, not an equal copy.
                                    if (selected === template) {
                                        Icon(Icons.Default.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                                    }
                                }
                            }
                        }
                    }
                }
                // Templates whose group is not listed are never collapsible and stay visible below
                // the group headers.
                items(templates.filter { it.group !in knownGroups }) { template ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                                selected = template
                                name = nameOf(template)
                            }
                            .padding(vertical = 9.dp, horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            nameOf(template),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        if (selected === template) {
                            Icon(Icons.Default.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        }
    )
}
