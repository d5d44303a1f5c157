/*
 * Renders a Compose screen where the user enters a worker reference code and saves it as a local
 * consent draft, sees the stored consent records, and withdraws all of them after confirming in a
 * dialog. Records come from selfConsent.observeLocal(), so the list redraws whenever storage
 * changes. Saves and withdrawals run in a coroutine scope tied to this composition. Both report
 * their outcome through one shared message string and raise the same pending flag while they run.
 * Every label switches between Bengali and English according to the bengali preference.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.example.bww.dev.core.data.PersonConsentRecord
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.model.PermissionPurpose

/**
 * Local-only data-sharing consent screen.
 *
 * Saving a draft here only keeps a device-local record; nothing is sent
 * anywhere and no access is granted ("A draft is NOT an active grant").
 * Drafts are saved for the PROFILE_VIEW purpose only.
 */
@Composable
fun LocalConsentScreen(vm: WellbeingViewModel) {
    // Collected with lifecycle awareness, so a language change in prefs recomposes the screen and
    // every bn-dependent string flips together.
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val bn = prefs.bengali
    // remember is keyed on vm so the observation flow is created once per view model rather than
    // on every recomposition. The empty initial value means "No local records" shows until the
    // first emission arrives.
    val records by remember(vm) { vm.graph.selfConsent.observeLocal() }
        .collectAsStateWithLifecycle(initialValue = emptyList<PersonConsentRecord>())
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // These use remember rather than rememberSaveable, so the typed code, the message and the
    // dialog flag reset if the activity is recreated.
    var actorCode by remember { mutableStateOf("") }
    var pending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var confirmWithdraw by remember { mutableStateOf(false) }
    // The trimmed code must be 3 to 40 characters, start with a letter or digit, and continue with
    // letters, digits, underscores or hyphens. For example, "ab" fails as too short, "_ab" fails
    // on its first character, and " a-b1 " passes after trimming.
    val validIdentifier = actorCode.trim().matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{2,39}"))

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            if (bn) "তথ্য ব্যবহারের অনুমতি" else "Data-sharing consent",
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            if (bn)
                "এখানে শুধু অনুমতির খসড়া রাখা যায় এবং আগের স্থানীয় অনুমতি প্রত্যাহার করা যায়। কোনো তথ্য কারও কাছে পাঠানো হচ্ছে না। স্বাস্থ্যকর্মীর পরিচয় যাচাই এবং আসল data sharing এখনো বন্ধ।"
            else
                "Drafts are local only. Nothing is shared. Worker identity and real data sharing are disabled. You may withdraw local consent history.",
        )
        Text(
            if (bn) "খসড়া মানে অনুমতি দেওয়া নয়" else "A draft is NOT an active grant",
            color = MaterialTheme.colorScheme.error,
        )

        OutlinedTextField(
            value = actorCode,
            onValueChange = { actorCode = it.take(40) },
            label = { Text(if (bn) "স্বাস্থ্যকর্মীর রেফারেন্স কোড (নাম/ফোন নয়)" else "Worker reference (not name/phone)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        MatriShebaButton(
            onClick = {
                scope.launch {
                    // Set before the suspend call so the save button is disabled until the call
                    // returns, blocking duplicate drafts from repeated taps.
                    pending = true
                    // The try expression's value becomes the message, so success and failure each
                    // produce exactly one status line.
                    message = try {
                        vm.graph.selfConsent.saveDraft(
                            actorCode,
                            setOf(PermissionPurpose.PROFILE_VIEW),
                        )
                        // The field is cleared only after a successful save, so after a failure
                        // the user can retry without retyping.
                        actorCode = ""
                        if (bn) "খসড়া সংরক্ষিত; কাউকে অনুমতি দেওয়া হয়নি" else "Draft saved; access has NOT been granted"
                    } catch (e: Exception) {
                        if (bn) "খসড়া রাখা যায়নি" else "Could not save draft"
                    }
                    pending = false
                }
            },
            enabled = validIdentifier && !pending,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(if (bn) "শুধু স্থানীয় খসড়া রাখুন" else "Save local draft only") }
        // The status line is hidden until the first save or withdrawal finishes.
        if (message.isNotEmpty()) Text(message, style = MaterialTheme.typography.bodySmall)

        HorizontalDivider()
        Text(
            if (bn) "এই ফোনে অনুমতির ইতিহাস" else "Consent history on this device",
            style = MaterialTheme.typography.titleMedium,
        )
        if (records.isEmpty()) {
            Text(if (bn) "কোনো স্থানীয় record নেই" else "No local records")
        }
        // At most 25 records are drawn, in the order observeLocal emits them; any beyond that stay
        // stored but unseen.
        records.take(25).forEach { record ->
            Card {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(record.actorId, style = MaterialTheme.typography.titleSmall)
                    // The state is shown through its string form, and the confirmation wording is
                    // English in both languages.
                    Text(
                        "${record.state} · ${if (record.subjectConfirmed) "Recorded confirmation (NOT verified)" else "No verified consent"}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // The withdraw button only opens the dialog; nothing is withdrawn until the dialog's
        // confirm action runs.
        if (records.isNotEmpty()) {
            OutlinedButton(
                onClick = { confirmWithdraw = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                Text(if (bn) "সব স্থানীয় অনুমতি প্রত্যাহার" else "Withdraw all local consent entries")
            }
        }
        Text(
            if (bn)
                "সতর্কতা: অফলাইনে প্রত্যাহার করলে কোনো বাইরের প্রতিষ্ঠানের সার্ভারে থাকা অনুমতি স্বয়ংক্রিয়ভাবে বদলায় না। বর্তমানে এই অ্যাপ কোনো remote sharing করে না।"
            else
                "Local withdrawal does not update a remote organization's server. This app currently has no remote sharing.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // The confirm action closes the dialog before launching the withdrawal, so the dialog cannot
    // be confirmed twice for one request.
    if (confirmWithdraw) {
        AlertDialog(
            onDismissRequest = { confirmWithdraw = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmWithdraw = false
                    scope.launch {
                        pending = true
                        message = try {
                            // The dialog text tells the user this writes a revocation for each
                            // actor and keeps the history, so the record list stays non-empty
                            // afterwards.
                            vm.graph.selfConsent.withdrawAllLocal()
                            if (bn) "স্থানীয় প্রত্যাহার সংরক্ষিত" else "Local withdrawal recorded"
                        } catch (e: Exception) {
                            if (bn) "প্রত্যাহার করা যায়নি" else "Withdrawal failed"
                        }
                        pending = false
                    }
                }) { Text(if (bn) "প্রত্যাহার" else "Withdraw") }
            },
            dismissButton = { TextButton(onClick = { confirmWithdraw = false }) { Text(if (bn) "বাতিল" else "Cancel") } },
            title = { Text(if (bn) "স্থানীয় অনুমতি প্রত্যাহার করবেন?" else "Withdraw local consent?") },
            text = { Text(if (bn) "এটি এই ফোনের প্রতিটি actor-এর জন্য প্রত্যাহার রেকর্ড রাখবে; ইতিহাস মুছবে না।" else "This records revocation for each actor without deleting the history.") },
        )
    }
}
