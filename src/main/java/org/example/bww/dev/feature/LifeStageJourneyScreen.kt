/*
 * Renders a scrolling guide screen that suggests life-stage journeys from the user's saved health
 * preferences, lets the user browse any journey, and lists the catalogue topics linked to the
 * chosen one. Preferences come from the view model's prefs state. Suggestions and the selected
 * journey key are derived from those preferences, and the selection drives the detail panel and
 * the topic list. Changing the selection only updates local UI state and never writes back to the
 * profile. All navigation goes through the navigate callback as route strings.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.JourneyKey
import org.example.bww.dev.core.model.LifeStage
import org.example.bww.dev.core.model.LifeStageJourney

@Composable
fun LifeStageJourneyScreen(vm: WellbeingViewModel, navigate: (String)->Unit) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val bn = prefs.bengali
    // Recomputed only when the health value changes. The next line reads first() from this list,
    // so suggested must return at least one journey.
    val suggestions = remember(prefs.health) { LifeStageJourney.suggested(prefs.health) }
    // The selection is stored as the enum name string so rememberSaveable can keep it across
    // recreation. The keys reset it to the first suggestion whenever life stage, breastfeeding,
    // caregiver or careVisible change. For example, moving the profile from PREGNANT to POSTPARTUM
    // discards a browsed choice.
    var selectedKey by rememberSaveable(prefs.health.lifeStage.name, prefs.health.breastfeeding.name, prefs.health.caregiver, prefs.health.careVisible) { mutableStateOf(suggestions.first().key.name) }
    // valueOf accepts the saved name because every assigned value comes from a JourneyKey name.
    val selected = LifeStageJourney.find(JourneyKey.valueOf(selectedKey))
    val topics = remember(selected.key) {
        // Topic ids with no matching catalogue entry are dropped, and the order follows
        // selected.topics. The catalogue is not a remember key, so only a new journey key rebuilds
        // this list.
        selected.topics.mapNotNull { id -> vm.graph.catalogue.topics.firstOrNull { it.topicId == id } }
    }
    LazyColumn(Modifier.fillMaxSize().testTag("screen_life_stage_journey"), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            SectionTitle(if (bn) "আমার জীবনপর্যায়ের সহায়িকা" else "My life-stage guides")
            Text(if (bn) "এখানে আপনার দেওয়া তথ্য অনুযায়ী বিষয় সাজানো হয়। অন্য বিষয় দেখলেও আপনার প্রোফাইল বদলাবে না।" else "Guides are organized from the details you chose. Browsing a different stage does not change your profile.")
        }
        item {
            Panel(warm = true) {
                Text(if (bn) "আমার জন্য" else "Suggested for me", style = MaterialTheme.typography.titleMedium)
                Text(if (bn) "আপনার নিজের নির্বাচন অনুযায়ী—এটি কোনো রোগ নির্ণয় নয়।" else "Based on your own selections, not a diagnosis.", style = MaterialTheme.typography.bodySmall)
                suggestions.forEach { j ->
                    OutlinedButton(onClick = { selectedKey = j.key.name }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("journey_suggest_${j.key.name.lowercase()}")) { Text(j.title(bn)) }
                }
                OutlinedButton(onClick = { navigate("profile") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (bn) "আমার স্বাস্থ্যপ্রোফাইল সংশোধন" else "Edit health profile") }
            }
        }
        item {
            SectionTitle(if (bn) "অন্য বিষয় দেখুন" else "Explore other stages")
            Text(if (bn) "শুধু দেখে নিতে পারেন; কোনো ব্যক্তিগত তথ্য পরিবর্তন হবে না।" else "Browse freely without changing your personal information.")
        }
        item {
            // Guides already offered as suggestions are excluded here, so the combined option list
            // below has each journey once.
            val unSuggested = LifeStageJourney.guides.filter { g -> suggestions.none { it.key == g.key } }
            // Suggested journeys are listed first, then the rest in guides order. Each pair is a
            // key name and its localized title, and the chosen name goes straight into
            // selectedKey.
            SelectControl(if (bn) "জীবনপর্যায় বাছুন" else "Choose a life stage", selected.title(bn), suggestions.map { it.key.name to it.title(bn) } + unSuggested.map { it.key.name to it.title(bn) }) { selectedKey = it }
        }
        item {
            Panel {
                BrandIntro(selected.title(bn), imageRes = journeyArtwork(selected.key))
                Text(selected.description(bn))
                Text(if (bn) "এটি শিক্ষামূলক বিষয়সূচি, ব্যক্তিগত চিকিৎসা বা নির্ধারিত পরীক্ষা নয়।" else "This is an educational index, not a treatment or test schedule.", style = MaterialTheme.typography.bodySmall)
                // The due date appears only when all four conditions hold. Browsing the pregnancy
                // journey while the profile says POSTPARTUM therefore hides it, as does a blank
                // date or hidden care details.
                if (prefs.health.careVisible && selected.key == JourneyKey.PREGNANCY && prefs.health.lifeStage == LifeStage.PREGNANT && prefs.health.clinicianDueDate.isNotBlank()) {
                    Text(if (bn) "আপনি যে সম্ভাব্য প্রসবের তারিখ সংরক্ষণ করেছেন: ${prefs.health.clinicianDueDate}" else "Due date you entered from your clinician: ${prefs.health.clinicianDueDate}")
                }
                // This uses the same four-part gate as the due date, but for the postpartum
                // journey and the saved childbirth date.
                if (prefs.health.careVisible && selected.key == JourneyKey.POSTPARTUM && prefs.health.lifeStage == LifeStage.POSTPARTUM && prefs.health.postpartumDate.isNotBlank()) {
                    Text(if (bn) "আপনার সংরক্ষিত প্রসবের তারিখ: ${prefs.health.postpartumDate}" else "Childbirth date you saved: ${prefs.health.postpartumDate}")
                }
                // This button only opens the reminder editor. Nothing on this screen schedules an
                // alarm.
                OutlinedButton(onClick = { navigate("reminder/new") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("journey_manual_reminder")) {
                    Text(if (bn) "নিজে রিমাইন্ডার তৈরি করুন" else "Create my own reminder")
                }
                Text(if (bn) "নিজে দিন ও সময় বেছে Save না করা পর্যন্ত কোনো alarm তৈরি হবে না।" else "No alarm is created until you choose a time and save it.", style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            SectionTitle(if (bn) "সংশ্লিষ্ট শেখার বিষয়" else "Related learning topics")
        }
        // When no topic id resolves, a separate row stands in for the empty list, and the items
        // call below then adds nothing.
        if (topics.isEmpty()) item { Text(if (bn) "এই বিষয়ের পাঠ এখনো তালিকায় পাওয়া যায়নি।" else "No matching topics are available in this build.") }
        // topicId is used as the stable lazy-list key, so each resolved topic must appear only
        // once in the list.
        items(topics, key={it.topicId}) { t ->
            OutlinedButton(onClick = { navigate("topic/${t.topicId}") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("journey_topic_${t.topicId}")) { Text(t.title.text(bn)) }
        }
        // The closing actions route to nearby services and to the suggestions-and-reminders
        // screen, whatever journey is selected.
        item {
            Text(if (bn) "স্বাস্থ্যবিষয়ক খসড়া পাঠ প্রকাশের আগে বিশেষজ্ঞ পর্যালোচনা প্রয়োজন। প্রয়োজনে যোগ্য সেবাদাতার সাহায্য নিন।" else "Draft health lessons require expert review before publication. Seek qualified support when needed.", style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = { navigate("nearby") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (bn) "সেবা খুঁজুন" else "Find services") }
            OutlinedButton(onClick = { navigate("alerts") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (bn) "আমার জন্য পরামর্শ ও রিমাইন্ডার" else "My suggestions and reminders") }
        }
    }
}
