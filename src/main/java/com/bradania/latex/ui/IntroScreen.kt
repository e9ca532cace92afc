package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.family.FamilyNotice
import com.bradania.family.FamilyTextField

/**
 * The first-run intro, in three steps: what the app is, how to bring a project in, and what is
 * free. Skipping, or any way of bringing a project in, ends it ([Onboarding] decides when it shows).
 */
@Composable
fun IntroScreen(
    localFolderAvailable: Boolean,
    onCreateSample: () -> Unit,
    onImportZip: () -> Unit,
    onShowPlans: () -> Unit,
    onDone: () -> Unit,
    onOpenFolder: () -> Unit = {},
) {
    val t = LocalTexts.current
    var step by rememberSaveable { mutableIntStateOf(0) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (step) {
                0 -> {
                    Text(t.introWelcomeTitle, style = MaterialTheme.typography.headlineSmall)
                    Text(t.introAbout)
                    Text(t.introFiles)
                    Text(t.introServer)
                }
                1 -> {
                    Text(t.introBringTitle, style = MaterialTheme.typography.headlineSmall)
                    Button(onClick = onCreateSample, Modifier.fillMaxWidth()) { Text(t.introBringSample) }
                    OutlinedButton(onClick = onImportZip, Modifier.fillMaxWidth()) { Text(t.introBringZip) }
                    if (localFolderAvailable) {
                        OutlinedButton(onClick = onOpenFolder, Modifier.fillMaxWidth()) { Text(t.introBringFolder) }
                    }
                }
                else -> {
                    Text(t.introFreeTitle, style = MaterialTheme.typography.headlineSmall)
                    Text(t.introFree)
                    Text(t.introSignIn)
                    Text(t.introPaid)
                    OutlinedButton(onClick = onShowPlans) { Text(t.seePlans) }
                    Button(onClick = onCreateSample) { Text(t.trySample) }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onDone) { Text(t.introSkip) }
                if (step < 2) Button(onClick = { step += 1 }) { Text(t.introNext) }
            }
        }
    }
}

/** The card pointing a household with Bradania apps at the plans; dismissed for good. */
@Composable
fun BradaniaCard(onPlans: () -> Unit, onDismiss: () -> Unit, modifier: Modifier) {
    val t = LocalTexts.current
    OutlinedCard(modifier) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(t.bradaniaCardBody, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onPlans) { Text(t.seePlans) }
                TextButton(onClick = onDismiss) { Text(t.close) }
            }
        }
    }
}

/** The notice for another app of the family; it is recorded as shown once, and closed or opened. */
@Composable
fun BradaniaAppNoticeCard(model: AppModel, notice: FamilyNotice, modifier: Modifier) {
    val t = LocalTexts.current
    val apps = model.bradaniaApps
    val product = notice.product
    LaunchedEffect(product.id) { apps.noticeShown(product) }
    OutlinedCard(modifier) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(apps.text(product, FamilyTextField.NAME, t), style = MaterialTheme.typography.titleSmall)
            Text(
                apps.text(product, FamilyTextField.REASON, t).ifBlank { apps.text(product, FamilyTextField.LINE, t) },
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { apps.noticeClosed(product, opened = true) }) { Text(t.open) }
                TextButton(onClick = { apps.noticeClosed(product, opened = false) }) { Text(t.close) }
            }
        }
    }
}
