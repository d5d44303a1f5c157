/*
 * Renders two bilingual list screens from RuralCareWorkflow: a care-visit checklist built from its
 * woman items and an information-only field guide built from its worker items. Each screen reads
 * the language flag from the view model's prefs flow, then lays out a header, one card per
 * workflow item and a footer whose buttons call the navigation lambdas passed in. Only the
 * checklist holds state: a map of ticked item ids that drives the progress count and is never
 * written to the view model.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.example.bww.dev.core.data.RuralCareWorkflow
import org.example.bww.dev.core.design.MatriShebaButton

@Composable
fun CareVisitPreparationScreen(vm: WellbeingViewModel, openDirectory: () -> Unit) {
    // Collecting with the lifecycle stops updates while the screen is not at least started, and a
    // language change recomposes every text below.
    val settings by vm.prefs.collectAsStateWithLifecycle()
    val bn = settings.bengali
    // The map is held by remember, so ticks are lost when the screen leaves composition or its
    // host is recreated; an id with no entry reads as unchecked.
    val checked = remember { mutableStateMapOf<String, Boolean>() }
    // Only entries equal to true count, so unticking stores false rather than removing the key;
    // with five items and two ticked the header shows "2 / 5".
    val done = RuralCareWorkflow.woman.count { checked[it.id] == true }
    LazyColumn(Modifier.testTag("screen_care_visit"), verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(20.dp)) {
        item {
            Text(if (bn) "সেবা নিতে যাওয়ার প্রস্তুতি" else "Preparing for a care visit", style = MaterialTheme.typography.headlineSmall)
            Text(if (bn) "সাধারণ প্রস্তুতির তালিকা · কোনো স্বাস্থ্যতথ্য এখানে জমা হয় না।" else "An optional practical checklist. No health data is collected here.")
            Text(if (bn) "$done / ${RuralCareWorkflow.woman.size}টি বিষয় দেখেছেন" else "$done / ${RuralCareWorkflow.woman.size} items marked")
        }
        // Keying by id keeps each card's identity stable across recomposition; ids must be unique,
        // because a lazy list rejects duplicate keys.
        items(RuralCareWorkflow.woman, key = { it.id }) { item ->
            AppCard {
                // The whole card is one toggle target with merged semantics, and both the card and
                // the Checkbox write the same map entry, so a tap on either keeps them in step.
                Column(Modifier.toggleable(checked[item.id] == true, onValueChange = { checked[item.id] = it }).semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked[item.id] == true, { checked[item.id] = it }); Text(if (bn) item.titleBn else item.titleEn, style = MaterialTheme.typography.titleMedium) }
                    Text(if (bn) item.detailBn else item.detailEn)
                }
            }
        }
        item {
            MatriShebaButton(openDirectory, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (bn) "সেবা খুঁজুন" else "Find services") }
            Text(if (bn) "চেকচিহ্নগুলো শুধু এই screen খোলা থাকা পর্যন্ত; স্থায়ী record নয়।" else "Checkmarks are temporary and are not a permanent record.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun RuralHealthWorkerGuideScreen(vm: WellbeingViewModel, openDirectory: () -> Unit, openSecurity: () -> Unit) {
    val settings by vm.prefs.collectAsStateWithLifecycle()
    val bn = settings.bengali
    LazyColumn(Modifier.testTag("screen_worker_guide"), verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(20.dp)) {
        item {
            Text(if (bn) "স্বাস্থ্যকর্মীর মাঠপর্যায়ের নির্দেশিকা" else "Health-worker field guide", style = MaterialTheme.typography.headlineSmall)
            Text(if (bn) "শুধু তথ্য ও প্রশিক্ষণের সহায়িকা। এখানে রোগীর তথ্য নেওয়া, case খোলা বা profile switch করার ব্যবস্থা নেই।" else "Information-only guide. No patient data entry, cases or profile switching.")
        }
        // These cards reuse the checklist layout but have no checkbox and no state, matching the
        // guide's information-only role.
        items(RuralCareWorkflow.worker, key = { it.id }) { item ->
            AppCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(if (bn) item.titleBn else item.titleEn, style = MaterialTheme.typography.titleMedium); Text(if (bn) item.detailBn else item.detailEn) } }
        }
        item {
            MatriShebaButton(openDirectory, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (bn) "সেবাকেন্দ্রের তালিকা দেখুন" else "Browse facilities") }
            // This button only calls openSecurity; the screen shows no security state of its own.
            OutlinedButton(openSecurity, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (bn) "প্রোফাইল নিরাপত্তার অবস্থা" else "Profile security status") }
            Text(if (bn) "NGO/Govt sync, verified worker login, consent-based patient profiles ও cloud referral এখনও চালু নয়।" else "NGO/Government sync, verified worker login, consent-based patient profiles and cloud referrals are not available.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
