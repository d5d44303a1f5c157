/*
 * Two Compose screens that edit the locally stored profile through WellbeingViewModel.
 * FullProfileScreen runs a four-step wizard over the health profile. It reads the prefs flow and
 * writes each answer back at once through vm.health copy lambdas, so the composable itself holds
 * only the step index, the typed name and the reset dialog flag. AreaScreen loads a saved
 * administrative area into division, district and upazila pickers backed by
 * vm.graph.administrativeAreas. It writes the area only when Save or Clear is pressed, and both
 * screens leave navigation to the caller's callbacks.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.LocalDate

import org.example.bww.dev.R
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.model.AgeBand
import org.example.bww.dev.core.model.HealthAnswer
import org.example.bww.dev.core.model.KnownCondition
import org.example.bww.dev.core.model.LifeStage
import org.example.bww.dev.core.model.ProfileRules
import org.example.bww.dev.core.data.AreaSelection

/**
 * Shows one of four steps at a time. steps[screenStep], the counter and the progress bar all
 * assume screenStep stays within 0..3.
 */
@Composable
fun FullProfileScreen(vm: WellbeingViewModel, navigate: (String)->Unit) {
    val p by vm.prefs.collectAsStateWithLifecycle(); val h = p.health
    // Resume at the first step that has not been saved yet
    var screenStep by rememberSaveable { mutableIntStateOf((0..3).firstOrNull { it !in h.savedSteps } ?: 0) }
    // Keying on p.displayName reloads the editable name whenever the stored name changes, which
    // discards any unsaved typing.
    var name by rememberSaveable(p.displayName) { mutableStateOf(p.displayName) }
    // nameOk is true only when ProfileRules.normalizeName returns without throwing, and that
    // result alone decides whether the first step's button is enabled.
    var confirm by rememberSaveable { mutableStateOf(false) }; val steps=listOf(R.string.a07_step_basic,R.string.a07_step_life,R.string.a07_step_conditions,R.string.a07_step_privacy); val nameOk=runCatching{ProfileRules.normalizeName(name)}.isSuccess
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("screen_profile"),verticalArrangement=Arrangement.spacedBy(16.dp)){ BrandIntro(stringResource(R.string.a07_profile),imageRes=R.drawable.ms_scene_health_worker); Text(stringResource(R.string.a07_local_privacy))
        // The counter and bar count from 1 over four steps. On step 2 the label reads 3 / 4 and
        // the bar fills (2+1)/4 = 0.75.
        Text(if(p.bengali)"ধাপ ${screenStep+1} / ৪ • ব্যক্তিগত তথ্য ঐচ্ছিক" else "Step ${screenStep+1} / 4 • Personal details are optional",style=MaterialTheme.typography.labelLarge); LinearProgressIndicator({(screenStep+1)/4f},Modifier.fillMaxWidth()); Text(stringResource(steps[screenStep]),style=MaterialTheme.typography.titleLarge)
        // Input is cut to its first 80 characters before it reaches state, so a longer paste is
        // truncated rather than rejected.
        when(screenStep){0->{OutlinedTextField(name,{name=it.take(80)},Modifier.fillMaxWidth(),label={Text(stringResource(R.string.display_name))},isError=!nameOk,singleLine=true)
            // Option keys are enum names, and labels come from string keys built from the
            // lowercase name. The picked key goes back through AgeBand.valueOf and is stored at
            // once, without waiting for the Save button.
            SelectControl(stringResource(R.string.a07_age),namedString("a07_age_${h.ageBand.name.lowercase()}"),AgeBand.entries.map{it.name to namedString("a07_age_${it.name.lowercase()}")},{vm.health{c->c.copy(ageBand=AgeBand.valueOf(it))}})
            PreferenceLink(stringResource(R.string.a07_appearance),null,"profile_appearance",{navigate("profile-appearance")})
            SelectControl(stringResource(R.string.language),stringResource(if(p.bengali)R.string.bengali else R.string.english),listOf("bn" to "বাংলা","en" to "English"),{vm.language(it=="bn")})}
        1->{SelectControl(stringResource(R.string.a07_life),namedString("a07_life_${h.lifeStage.name.lowercase()}"),LifeStage.entries.map{it.name to namedString("a07_life_${it.name.lowercase()}")},{vm.health{c->c.copy(lifeStage=LifeStage.valueOf(it))}})
            AnswerChoice(stringResource(R.string.a07_breastfeeding),h.breastfeeding){a->vm.health{c->c.copy(breastfeeding=a)}}
            ChecklistRow(stringResource(R.string.a07_caregiver),h.caregiver){v->vm.health{c->c.copy(caregiver=v)}}
            // The due date can be picked up to one year ahead. It is stored as a
            // LocalDate.toString string and parsed back only when not blank, and Skip stores an
            // empty string.
            if(h.lifeStage==LifeStage.PREGNANT){DateChoice(stringResource(R.string.a07_due_date),h.clinicianDueDate.takeIf(String::isNotBlank)?.let(LocalDate::parse),LocalDate.now().plusYears(1),change={d->vm.health{c->c.copy(clinicianDueDate=d.toString())}}); TextButton({vm.health{c->c.copy(clinicianDueDate="")}}){Text(stringResource(R.string.skip))}}
            // The postpartum date can be no later than today and uses the same blank-string rule
            // as the due date.
            if(h.lifeStage==LifeStage.POSTPARTUM){DateChoice(stringResource(R.string.a07_postpartum_date),h.postpartumDate.takeIf(String::isNotBlank)?.let(LocalDate::parse),LocalDate.now(),change={d->vm.health{c->c.copy(postpartumDate=d.toString())}}); TextButton({vm.health{c->c.copy(postpartumDate="")}}){Text(stringResource(R.string.skip))}}
            Text(stringResource(R.string.a07_clinical_gate))}
        2->{Text(stringResource(R.string.a07_condition_note))
            // Adding the pair to the map replaces any earlier answer for the same condition, so
            // each condition keeps exactly one answer.
            KnownCondition.entries.forEach{c->val n=c.name.lowercase(); AnswerChoice(namedString("a07_condition_$n"),h.answer(c)){a->vm.health{old->old.copy(conditions=old.conditions+(c to a))}}}}
        3->{PreferenceLink(stringResource(R.string.area),null,"profile_area",{navigate("area")})
            ChecklistRow(stringResource(R.string.a07_care_visible),h.careVisible){v->vm.health{c->c.copy(careVisible=v)}}
            ChecklistRow(stringResource(R.string.a07_tracking),h.cycleEnabled){v->vm.health{c->c.copy(cycleEnabled=v)}}
            Text(stringResource(R.string.a07_tracking_intro))
            ChecklistRow(stringResource(R.string.screen_protection),p.protectScreen){vm.toggle("screen",it)}; Text(stringResource(R.string.a07_neutral_preview))
            PreferenceLink(stringResource(R.string.a07_my_reminders),null,"profile_reminders",{navigate("alerts")})
            PreferenceLink(stringResource(R.string.privacy),null,"profile_privacy",{navigate("privacy")})}
        }
        // Only the first step can be blocked; every later step always allows advancing.
        val canAdvance=screenStep!=0||nameOk
        // Step 0 passes the name and age band to saveProfileBasics and moves to step 1 only inside
        // its callback. Other steps copy the index into done first, so the value recorded in
        // savedSteps is the step just shown no matter when the health lambda runs. Then the wizard
        // advances, or on the last step goes to today.
        MatriShebaButton({if(screenStep==0)vm.saveProfileBasics(name,h.ageBand){screenStep=1}else{val done=screenStep;vm.health{c->c.copy(savedSteps=c.savedSteps+done)};if(screenStep<steps.lastIndex)screenStep++ else navigate("today")}},Modifier.fillMaxWidth().heightIn(min=48.dp),enabled=canAdvance){Text(stringResource(if(screenStep==steps.lastIndex)R.string.finish else R.string.save_changes))}
        // Steps back one step without saving; the first step shows no back button.
        if(screenStep>0)OutlinedButton({screenStep--},Modifier.fillMaxWidth().heightIn(min=48.dp)){Text(stringResource(R.string.previous))}
        Text(stringResource(R.string.a07_profile_ready))
        TextButton({confirm=true},Modifier.fillMaxWidth().heightIn(min=48.dp)){Text(stringResource(R.string.a07_profile_reset))}
    }
    // Confirming clears the stored health profile, sets the local step back to 0 and empties the
    // name field. Dismissing or Cancel only closes the dialog.
    if(confirm)AlertDialog({confirm=false},{TextButton({vm.clearHealthProfile();confirm=false;screenStep=0;name=""}){Text(stringResource(R.string.confirm))}},dismissButton={TextButton({confirm=false}){Text(stringResource(R.string.cancel))}},title={Text(stringResource(R.string.a07_profile_reset))},text={Text(stringResource(R.string.a07_profile_reset_note))})
}

/**
 * Wraps SelectControl for a HealthAnswer. The current value and every option are labelled by
 * a07_answer_ plus the lowercase enum name, and the chosen key is turned back into the enum with
 * valueOf.
 */
@Composable
private fun AnswerChoice(question:String,value:HealthAnswer,change:(HealthAnswer)->Unit)=SelectControl(question,namedString("a07_answer_${value.name.lowercase()}"),HealthAnswer.entries.map{it.name to namedString("a07_answer_${it.name.lowercase()}")},{change(HealthAnswer.valueOf(it))})

@Composable
fun AreaScreen(vm: WellbeingViewModel,back:()->Unit){
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    // A spinner replaces the form until prefs report loaded, so restore never runs against prefs
    // that are not yet loaded.
    if(!prefs.loaded)Box(Modifier.fillMaxSize().padding(20.dp)){CircularProgressIndicator()}
    else{val r=vm.graph.administrativeAreas
        // reviewed is the starting selection derived from the saved prefs. The review warning
        // below says it keeps the parents that still match the dataset.
        val reviewed=r.restore(prefs)
        // All three pickers are keyed on the four saved area fields, so a newly saved area resets
        // local edits to the restored values. Ordinary recomposition keeps the edits.
        var division by rememberSaveable(prefs.adminDivision,prefs.adminDistrict,prefs.adminChild,prefs.areaId){mutableStateOf(reviewed.division)}
        var district by rememberSaveable(prefs.adminDivision,prefs.adminDistrict,prefs.adminChild,prefs.areaId){mutableStateOf(reviewed.district)}
        var child by rememberSaveable(prefs.adminDivision,prefs.adminDistrict,prefs.adminChild,prefs.areaId){mutableStateOf(reviewed.child)}
        // selection always reflects the local picks, not the saved ones, and valid decides whether
        // Save is enabled.
        val selection=AreaSelection(division,district,child); val validTree=r.valid(selection)
        // Built once per dataset and maps each entry id to its aliases for the search pickers.
        val aliases=remember(r){r.entries.associate{it.id to it.aliases}}
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("screen_area"),verticalArrangement=Arrangement.spacedBy(16.dp)){
            SectionTitle(stringResource(R.string.select_area))
            Text(stringResource(R.string.a07_area_partial))
            if(r.originalSelectionNeedsReview(prefs))Text(if(prefs.bengali)"আগের এলাকার কিছু তথ্য বর্তমান তালিকায় মেলেনি। যাচাইকৃত অংশ রাখা হয়েছে; বাকিটা আবার নির্বাচন করুন। আগের তথ্য Save না করা পর্যন্ত মুছবে না।" else "Some saved location values no longer match this dataset. Valid parents are preserved; choose the missing field. The old value is not overwritten until Save.",color=MaterialTheme.colorScheme.error)
            if(prefs.areaId.isNotBlank()&&reviewed.division.isBlank())Text(stringResource(R.string.a07_area_unmapped))
            // Top-level entries are the children of the empty id. Choosing a division clears
            // district and upazila, so no pick from another branch survives; choosing a district
            // clears only the upazila.
            SearchSelect(stringResource(R.string.division),r.find(division)?.label(prefs.bengali)?:stringResource(R.string.choose),r.children("").map{it.id to "${it.bn} / ${it.en}"},aliases){division=it;district="";child=""}
            // Only children at the district level are offered in the district picker.
            val districts=r.children(division).filter{it.level=="district"}
            SearchSelect(stringResource(R.string.district),r.find(district)?.label(prefs.bengali)?:stringResource(R.string.choose),districts.map{it.id to "${it.bn} / ${it.en}"},aliases){district=it;child=""}
            // A district with no child entries can still be saved without an upazila.
            if(district.isNotBlank()&&r.children(district).isEmpty())Text(if(prefs.bengali)"এই জেলার উপজেলার তালিকা এখনো সম্পূর্ণ যাচাই হয়নি। জেলা পর্যন্ত সংরক্ষণ করা যাবে।" else "Verified upazila entries are not yet available for this district. You may save district-only.")
            // The leading empty-key option lets the user return to a district-only selection after
            // picking an upazila.
            if(district.isNotBlank())SearchSelect(stringResource(R.string.upazila),r.find(child)?.label(prefs.bengali)?:stringResource(R.string.a07_district_only),listOf("" to stringResource(R.string.a07_district_only))+r.children(district).map{it.id to "${it.bn} / ${it.en}"},aliases){child=it}
            // Nothing is written before this button is pressed. back is passed on to the view
            // model rather than called here.
            MatriShebaButton({vm.administrativeArea(selection,back)},Modifier.fillMaxWidth().heightIn(min=48.dp).testTag("save_area"),enabled=validTree){Text(stringResource(R.string.save_changes))}
            // Clear saves an empty AreaSelection through the same call, so clearing replaces the
            // stored area rather than only resetting the pickers.
            OutlinedButton({vm.administrativeArea(AreaSelection(),back)},Modifier.fillMaxWidth().heightIn(min=48.dp)){Text(stringResource(R.string.clear_area))}
        }}
}
