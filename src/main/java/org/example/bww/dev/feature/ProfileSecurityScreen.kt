/*
 * Renders a scrolling Compose status screen about profile and privacy state, driven by two
 * lifecycle-aware flows from WellbeingViewModel: the preferences flow and the person registry's
 * records. Each recomposition picks every string in Bengali or English from the preferences, and
 * shows a recovery warning in place of the status text when a security issue is flagged. The
 * current-profile card counts matching registry records. The only action hands navigation to the
 * caller through openConsent.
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
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ProfileSecurityScreen(vm: WellbeingViewModel, openConsent: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and each new preferences value
    // recomposes the screen.
    val p by vm.prefs.collectAsStateWithLifecycle()
    // The emptyList() seed is shown until the registry flow first emits, so the legacy count reads
    // 0 at first.
    val people by vm.graph.personRegistry.records.collectAsStateWithLifecycle(emptyList())
    // This one flag decides the language of every text on the screen.
    val bn = p.bengali
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(if (bn) "প্রোফাইল ও গোপনীয়তা" else "Profiles and privacy", style = MaterialTheme.typography.headlineSmall)
        // The security-issue branch is checked first, so its warning replaces the status text in
        // either language.
        Text(
            if (p.securityIssue) {
                if (bn) "নিরাপদ প্রোফাইল খোলা যায়নি। নতুন তথ্য লিখবেন না। তথ্য মুছবেন বা অ্যাপ পুনরায় install করবেন না; recovery প্রয়োজন।"
                else "Protected profile could not be opened. Do not enter data, clear storage or reinstall; recovery is required."
            } else if (bn) {
                "Step 04F: নিজের স্বাস্থ্যপ্রোফাইল encrypted storage-এ রাখা হয়। Period/reminder-এর encrypted-copy পরীক্ষামূলক preflight তৈরি হয়েছে, কিন্তু চালু করা হয়নি; অ্যাপ এখনো পুরোনো plaintext record ব্যবহার করে। এটি রোগীর multi-profile ব্যবহারের জন্য প্রস্তুত নয়।"
            } else "Step 04F: self-profile uses encrypted storage. A dormant, non-destructive sensitive-record encryption preflight exists, but legacy period/reminder screens still use plaintext. Worker switching remains disabled."
        )
        Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (bn) "বর্তমান প্রোফাইল" else "Current profile", style = MaterialTheme.typography.titleMedium)
            Text(if (bn) "আমার প্রোফাইল (পুরোনো তথ্য সংরক্ষিত)" else "My profile (legacy records preserved)")
            // Only records whose id is exactly "legacy-self" are counted, and each copy counts. A
            // registry holding legacy-self plus two other people shows 1.
            val n = people.count { it.id == "legacy-self" }
            Text(if (bn) "স্থানীয় রেজিস্ট্রি: ${n}টি পুরোনো প্রোফাইল" else "Local registry: $n legacy owner")
        }}
        // The screen does no navigation itself. The minimum height of 48dp keeps the button a
        // usable touch target.
        OutlinedButton(openConsent, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (bn) "অনুমতির খসড়া ও প্রত্যাহার দেখুন" else "Consent drafts and local withdrawal") }
        Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // This card only describes the mode. The screen has no control to turn it on or to
            // switch profiles.
            Text(if (bn) "স্বাস্থ্যকর্মীর একাধিক প্রোফাইল" else "Health-worker multi-profile mode", style = MaterialTheme.typography.titleMedium)
            Text(if (bn) "এখনো চালু হয়নি। প্রকৃত worker authentication, মেয়াদযুক্ত consent এবং পূর্ণ person-isolation যাচাই বাকি; তাই profile switch করা যাবে না।" else "Disabled: real worker authentication, valid consent and end-to-end person isolation are not operational.")
            Text(if (bn) "নতুন encrypted-record table যুক্ত হলেও পুরোনো period ও reminder table এখনো plaintext। এই পর্দা তথ্য দেখা ও নিরাপত্তার অবস্থা বোঝার জন্য; এখানে রোগীর তথ্য সংরক্ষণ করবেন না।" else "This is a read-only status screen. Do not enter patient details here.", style = MaterialTheme.typography.bodySmall)
        }}
    }
}
