package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.ProjectTemplate
import com.bradania.latex.core.ProjectTemplates
import com.bradania.latex.core.Texts

// ---- Vorlagen ----

/** Scrollbarer Inhalt des Vorlagendialogs: gruppierte Vorlagenliste, Projektname und Fehlertext. */
@Composable
private fun TemplateDialogContent(
    groups: List<Pair<String?, String?>>,
    templates: List<ProjectTemplate>,
    projectName: MutableState<String>,
    knownGroups: Set<String>,
    selectedTemplate: MutableState<ProjectTemplate>,
    language: AppLanguage,
    texts: Texts,
    templateProblem: MutableState<String>,
) {
    Column(
        Modifier
            .widthIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Die angehängte Gruppe ohne Schlüssel sammelt alle Vorlagen ohne bekannte Gruppe.
        for ((group, title) in groups + (null to null)) {
            // The appended null key matches every template whose group is not in knownGroups, so
            // templates with an unknown or missing group still appear once, after the named
            // groups.
            val groupTemplates = templates.filter {
                if (group == null) it.group !in knownGroups else it.group == group
            }
            // Empty groups are skipped entirely, so no heading is drawn without entries below it.
            if (groupTemplates.isEmpty()) continue
            // The catch-all group has a null title and therefore lists its templates without a
            // heading.
            title?.let {
                Text(
                    it,
                    Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            for (template in groupTemplates) {
                // Selection is decided by == against the stored template, so the highlight follows
                // equality rather than list position.
                val selected = template == selectedTemplate(selectedTemplate)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            if (selected) MaterialTheme.colorScheme.secondaryContainer
                            else MaterialTheme.colorScheme.surface,
                            RoundedCornerShape(8.dp),
                        )
                        .clickable { selectTemplate(selectedTemplate, template) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 lets the name column take the remaining width, which keeps the
                    // document class pinned to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            templateName(language, template),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // A summary line appears only when pick returns one for this language.
                        ProjectTemplates.pick(template.summaries, language)?.let { Footer(it) }
                    }
                    template.documentClass?.let {
                        Text(
                            it,
                            Modifier.padding(start = 8.dp),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The name field sits inside the scrolling column, so a long template list pushes it down
        // rather than hiding it.
        OutlinedTextField(
            value = nameText(projectName),
            onValueChange = { setNameText(projectName, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(texts.projectName) },
            singleLine = true,
        )
        ProblemText(problemText(templateProblem))
    }
}
