package com.bradania.latex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bradania.family.FamilyTextField
import com.bradania.latex.core.BradaniaApps

/** The family's apps, each with the way to reach it; the notices switch and the citation marks. */
@Composable
fun BradaniaAppsDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val apps = model.bradaniaApps
    val bradania = model.bradania
    SettingsPage(t.bradaniaApps, onDismiss) {
        Text(t.bradaniaAppsHeader, style = MaterialTheme.typography.titleSmall)
        for (product in apps.products) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(apps.text(product, FamilyTextField.NAME, t), style = MaterialTheme.typography.bodyLarge)
                    Footer(apps.text(product, FamilyTextField.LINE, t))
                }
                val label = when (apps.way(product).kind) {
                    BradaniaApps.Way.Kind.OPEN -> t.open
                    BradaniaApps.Way.Kind.PLAY -> t.bradaniaGooglePlay
                    BradaniaApps.Way.Kind.WEB -> t.bradaniaDownload
                    else -> null
                }
                if (label != null) TextButton(onClick = { apps.open(product) }) { Text(label) }
            }
        }
        Footer(t.bradaniaAppsFooter)
        SettingsSection(null) {
            SettingSwitch(t.bradaniaNotices, apps.noticesEnabled) { apps.noticesEnabled = it }
            Footer(t.bradaniaNoticesFooter)
        }
        // Marks are published to the family only while the link to Bradania is active.
        if (bradania.enabled) {
            SettingsSection(null) {
                SettingSwitch(t.refsMarks, bradania.marksOn, bradania::changeMarks)
                Footer(t.refsMarksFooter)
            }
        }
    }
}
