/*
 * Builds two Compose screens for the care area: a hygiene hub and a maternity hub. Each one reads
 * the preference flow on WellbeingViewModel and picks Bengali or English text from its bengali
 * flag. It then lays out Panel cards inside a LazyColumn. Moving between screens is left to the
 * caller: every button only passes a route string to the navigate callback. The maternity screen
 * also writes dates back through model.health, which takes a function that returns a modified copy
 * of the current health preferences.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import org.example.bww.dev.R
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.LifeStage

/**
 * Only reads the model, except for opening routes. Nothing on this screen changes preferences.
 */
@Composable fun HygieneScreen(model: WellbeingViewModel, navigate: (String) -> Unit) {
    // collectAsStateWithLifecycle makes the screen recompose when preferences change, so switching
    // language redraws every text below.
    val prefs = model.prefs.collectAsStateWithLifecycle().value; val bn = prefs.bengali
    // The topic ids are looked up in the catalogue in this fixed order. mapNotNull drops any id
    // the catalogue lacks, so if "sanitation" were absent only four topic buttons would appear,
    // still in the listed order.
    val topics = listOf("menstrual-health","menstrual-disposal","handwashing","sanitation","disaster-hygiene").mapNotNull { id -> model.graph.catalogue.topics.find { it.topicId == id } }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) { item { BrandIntro(if (bn) "মাসিক ও ব্যক্তিগত যত্ন" else "Period and personal care", imageRes = R.drawable.ms_scene_personal_care); Text(if (bn) "আপনার প্রয়োজনের কাজটি বেছে নিন। সব তথ্য ফোনে অফলাইনে দেখা যায়; চিকিৎসা বা রোগ নির্ণয় নয়।" else "Choose what you need. This section works offline and does not diagnose medical conditions.") }
    // Opens the "period" route.
    item { Panel(warm = true) { SectionTitle(if (bn) "মাসিকের হিসাব" else "Period calendar"); Text(if (bn) "তারিখ, লক্ষণ, এবং আগের রেকর্ড দেখুন।" else "Log dates, symptoms and view history."); MatriShebaButton(onClick = { navigate("period") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Open period tracker") } } }
    item { Panel { SectionTitle(if (bn) "সাধারণ পরিচ্ছন্নতা" else "Everyday menstrual hygiene"); Text(if (bn) "• প্যাড বা কাপড় বদলানোর আগে ও পরে সাবান দিয়ে হাত ধুয়ে নিন।\n• প্রয়োজনমতো প্যাড নিয়মিত বদলান।\n• পুনর্ব্যবহারযোগ্য কাপড় ভালোভাবে ধুয়ে সম্পূর্ণ শুকিয়ে নিন।\n• ব্যবহৃত প্যাড মুড়ে ডাস্টবিনে ফেলুন; টয়লেটে ফেলবেন না।\n• যোনির ভেতরে সাবান বা পরিষ্কারের রাসায়নিক ব্যবহার করবেন না।" else "• Wash hands before and after changing menstrual products.\n• Replace pads regularly.\n• Wash and fully dry reusable cloth.\n• Wrap and bin disposable products; never flush.\n• Do not clean inside the vagina with soap or chemicals."); Text(if (bn) "সাধারণ শিক্ষামূলক তথ্য — প্রকাশের আগে স্থানীয় সম্পাদকীয়/স্বাস্থ্য বিশেষজ্ঞ পর্যালোচনা প্রয়োজন।" else "General educational information — local editorial/clinical review required before public release.", style = MaterialTheme.typography.bodySmall); Text("Sources: CDC Menstrual Hygiene; UNICEF Menstrual Health and Hygiene", style = MaterialTheme.typography.labelSmall) } }
    // Both fit guides share the "hygiene/fit/" route prefix and differ only in the last segment.
    item { Panel(warm = true) { SectionTitle(if (bn) "পোশাকের মাপের সহায়িকা" else "Clothing fit guides"); Text(if (bn) "নিজের মাপ লিখে একটি প্রকাশিত ব্র্যান্ড চার্টের সঙ্গে মিলিয়ে দেখুন। মাপ জমা হয় না।" else "Compare temporary measurements with a published brand chart. Nothing is stored."); OutlinedButton(onClick = { navigate("hygiene/fit/bra") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (bn) "ব্রা মাপের সহায়িকা" else "Bra fitting guide") }; OutlinedButton(onClick = { navigate("hygiene/fit/underwear") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (bn) "অন্তর্বাসের মাপ" else "Underwear size guide") } } }
    item { SectionTitle(if (bn) "আরও শিখুন" else "Learn more"); Text(stringResource(R.string.a07_hygiene_pending), style = MaterialTheme.typography.bodySmall) }
    // Each topic id is used as the item key. LazyColumn rejects duplicate keys, and this holds
    // here because the id list has no repeats and find returns at most one topic per id.
    for (topic in topics) item(key = topic.topicId) { OutlinedButton(onClick = { navigate("topic/${topic.topicId}") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(topic.title.text(bn)) } }
    }
}
@Composable fun MaternityScreen(model: WellbeingViewModel, navigate: (String) -> Unit) {
    // Keeps the State object rather than its value. Both bn and p are read from the same snapshot,
    // so they stay consistent within one composition.
    val prefs = model.prefs.collectAsStateWithLifecycle(); val bn = prefs.value.bengali; val p = prefs.value.health
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { SectionTitle(stringResource(R.string.a07_maternity)); Text(if (bn) "সহজভাবে নিজের প্রয়োজন বেছে নিন। আগে থেকে কোনো চিকিৎসার সময়সূচি তৈরি হয় না।" else "Choose the help you need. No treatment schedule is generated automatically.") }
        item { Panel(warm = true) { SectionTitle(if (bn) "জীবনপর্যায় অনুযায়ী সহায়িকা" else "Life-stage guides"); Text(if (bn) "গর্ভধারণের প্রস্তুতি, গর্ভাবস্থা, প্রসবের পর ও বুকের দুধ—এক জায়গায়।" else "Explore pregnancy planning, pregnancy, postpartum and breastfeeding in one place."); MatriShebaButton(onClick = { navigate("life-stages") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (bn) "সহায়িকা খুলুন" else "Open guides") } } }
        // Shown only when care is visible and the life stage is PREGNANT. A blank or unparseable
        // stored string becomes null through takeIf and runCatching, so DateChoice starts empty
        // instead of throwing. The picked date is saved with LocalDate.toString, which gives ISO
        // text such as "2025-03-14" that LocalDate.parse reads back. The latest choosable date is
        // one year from today.
        if (p.careVisible && p.lifeStage == LifeStage.PREGNANT) item { Panel { SectionTitle(if (bn) "আমার সংরক্ষিত তারিখ" else "My saved date"); DateChoice(stringResource(R.string.a07_due_date), p.clinicianDueDate.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }, max = LocalDate.now().plusYears(1)) { d -> model.health { p2 -> p2.copy(clinicianDueDate = d.toString()) } }; Text(if (bn) "এখানে কেবল আপনার দেওয়া তারিখ থাকে; অ্যাপ নিজে অনুমান করে না।" else "This is the date you entered, not an app-generated prediction.") } }
        // Same load and save path as the due date, but maxDate is today, so a postpartum date
        // cannot be set in the future.
        if (p.careVisible && p.lifeStage == LifeStage.POSTPARTUM) item { Panel { SectionTitle(if (bn) "আমার সংরক্ষিত তারিখ" else "My saved date"); DateChoice(stringResource(R.string.a07_postpartum_date), p.postpartumDate.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }, max = LocalDate.now()) { d -> model.health { p2 -> p2.copy(postpartumDate = d.toString()) } } } }
        // The three buttons lead to the profile, new-reminder and nearby-care routes, and they are
        // shown whatever the life stage is.
        item { Panel { OutlinedButton({ navigate("profile") }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Pregnancy, warning signs and planning topics") }; OutlinedButton({ navigate("reminder/new") }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Appointment or test reminder") }; OutlinedButton({ navigate("nearby") }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Find nearby care") }; Text(stringResource(R.string.a07_clinical_gate), style = MaterialTheme.typography.bodySmall) } }
    }
}
