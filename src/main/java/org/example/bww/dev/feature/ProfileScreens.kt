/*
 * Two Compose screens backed by WellbeingViewModel. The profile screen reads the prefs and
 * profileBusy flows and keeps a local, editable copy of the name. It writes changes back only
 * through vm.displayName and vm.avatar, so what it shows always comes from prefs. It can replace
 * itself with AreaScreen and reaches the account screen through its account callback. The account
 * screen drives vm.graph.auth: a disabled notice when auth is unconfigured, a two-step OTP sign-in
 * for guests, and sign-out or deletion otherwise, with every auth call sharing one busy flag and
 * one error flag.
 */
package org.example.bww.dev.feature

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.material3.AlertDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.example.bww.dev.R
import org.example.bww.dev.core.auth.AuthSession
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.model.ProfileRules

/**
 * Shows the optional profile; account is called when the account link is tapped.
 */
@Composable fun LegacyProfileDetailsScreen(vm: WellbeingViewModel, account: () -> Unit) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val busy by vm.profileBusy.collectAsStateWithLifecycle()
    // Keyed on the saved name, so the field resets to prefs.displayName whenever that value
    // changes, such as after a save or a clear; otherwise unsaved edits survive configuration
    // changes.
    var name by rememberSaveable(prefs.displayName) { mutableStateOf(prefs.displayName) }
    var privacy by rememberSaveable { mutableStateOf(false) }
    var photoError by remember { mutableStateOf(false) }
    // A cancelled pick delivers null and leaves the avatar untouched; a chosen image goes straight
    // to vm.avatar.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? -> if (uri != null) vm.avatar(uri) }
        val oldestAvatar = prefs.avatar
        // The load runs off the main thread and restarts whenever prefs.avatar changes; until the
        // first load finishes the value is null and the default icon is shown.
        val bitmap by produceState<Bitmap?>(initialValue = null, key1 = oldestAvatar) {
            value = withContext(Dispatchers.IO) { loadAvatarBitmap(vm, prefs) }
        }
    // A name counts as valid when ProfileRules.normalizeName does not throw; its result is
    // discarded, so the raw text is what gets saved.
    val valid = runCatching { ProfileRules.normalizeName(name) }.isSuccess
    // The privacy view takes over the whole screen; both the Back button and the callback passed
    // to AreaScreen return to the profile.
    if (privacy) {
        Column {
            TextButton(onClick = { privacy = false }, modifier = Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.back)) }
            Box(Modifier.weight(1f)) { AreaScreen(vm) { privacy = false } }
        }
        // Returning here skips the profile layout, but the state above stays remembered, so an
        // unsaved name survives the round trip.
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("screen_profile"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SectionTitle(stringResource(R.string.full_profile)); Text(stringResource(R.string.optional_private)); Text(stringResource(R.string.profile_privacy), style = MaterialTheme.typography.bodySmall)
        // A loaded bitmap shows as a 96 dp circular crop; otherwise a 72 dp default icon takes its
        // place.
        bitmap?.let { Image(bitmap = it.asImageBitmap(), contentDescription = stringResource(R.string.profile_photo), contentScale = ContentScale.Crop, modifier = Modifier.size(96.dp).clip(CircleShape).testTag("profile_avatar")) }
            ?: Icon(painter = painterResource(R.drawable.ms_profile), contentDescription = stringResource(R.string.profile_photo), modifier = Modifier.size(72.dp).testTag("default_avatar"))
        Text(stringResource(R.string.photo_privacy), style = MaterialTheme.typography.bodySmall)
        // photoError is cleared on every tap so an earlier failure does not linger; launch can
        // throw when no activity handles the pick request, and that is caught and shown as a
        // message instead.
        OutlinedButton(onClick = {
            photoError = false
            try {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            } catch (_: Exception) {
                photoError = true
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("choose_photo")) { Text(stringResource(if (prefs.avatar.isBlank()) R.string.choose_photo else R.string.replace_photo)) }
        // Removal passes null to vm.avatar and appears only when an avatar is stored; like the
        // choose button, it is disabled while the view model is busy.
        if (prefs.avatar.isNotBlank()) TextButton(onClick = { vm.avatar(null) }, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("remove_photo")) { Text(stringResource(R.string.remove_photo)) }
        if (busy) Text(stringResource(R.string.photo_busy)); if (photoError) Text(stringResource(R.string.photo_unavailable))
        OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.display_name)) }, isError = !valid, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("profile_name")); Text(stringResource(if (valid) R.string.name_hint else R.string.name_invalid), style = MaterialTheme.typography.bodySmall)
        // Save is enabled only for a valid name that differs from the saved one, so the same text
        // cannot be saved twice in a row.
        MatriShebaButton({ vm.displayName(name) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("save_profile"), enabled = valid && name != prefs.displayName) { Text(stringResource(R.string.save_changes)) }
        // Clearing empties both the field and the stored name; the empty string goes straight to
        // vm.displayName without the normalizeName check.
        if (prefs.displayName.isNotBlank()) TextButton({ name = ""; vm.displayName("") }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("clear_name")) { Text(stringResource(R.string.clear_name)) }
        // The confirmation shows only while the field matches a non-blank saved name, so any edit
        // hides it until the next save.
        if (prefs.displayName.isNotBlank() && name == prefs.displayName) Text(stringResource(R.string.profile_saved), modifier = Modifier.testTag("profile_saved"))
        // QuickProfile's callback opens the privacy view above.
        QuickProfile(vm) { privacy = true }
        PreferenceLink(stringResource(R.string.account_title), stringResource(R.string.otp_unconfigured), "account", account)
    }
}

/**
 * Account sign-in and management; the layout follows auth.configured and whether the session is
 * AuthSession.Guest.
 */
@Composable fun AccountScreen(vm: WellbeingViewModel) {
    val auth = vm.graph.auth; val session by auth.session.collectAsStateWithLifecycle(); val scope = rememberCoroutineScope(); val phoneState = remember { mutableStateOf("") }; var phone by phoneState; val codeState = remember { mutableStateOf("") }; var code by codeState; val challengeState = remember { mutableStateOf<String?>(null) }; var pendingVerificationId by challengeState; val consentState = remember { mutableStateOf(false) }; var consent by consentState
    var busy by remember { mutableStateOf(false) }; val errorState = remember { mutableStateOf(false) }; var error by errorState; var confirmDelete by remember { mutableStateOf(false) }

    // Runs an auth call, tracking busy state and flagging any non-cancellation failure.
    fun operation(block: suspend () -> Unit) {
        // CancellationException is rethrown so that leaving the screen, which cancels the
        // remembered scope, is not reported as an auth error. busy is reset in finally on every
        // path. Steps after the auth call inside block run only if that call returns normally.
        scope.launch { busy = true; error = false; try { block() } catch (failure: CancellationException) { throw failure } catch (_: Exception) { error = true } finally { busy = false } }
    }

    // Entered phone and code are cleared when the screen leaves composition or the auth instance
    // changes.
    DisposableEffect(auth) { onDispose { phone = ""; code = "" } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("screen_account"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SectionTitle(stringResource(R.string.account_title)); Text(stringResource(if (session is AuthSession.Guest) R.string.guest_active else R.string.account_signed_in)); Text(stringResource(R.string.no_auto_upload))
        // Without configured auth, the send button is shown but is always disabled.
        if (!auth.configured) { Text(stringResource(R.string.otp_unconfigured), modifier = Modifier.testTag("otp_unconfigured")); MatriShebaButton({}, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("sign_in_disabled"), enabled = false) { Text("Send OTP") }; Text(stringResource(R.string.continue_guest)) } else if (session is AuthSession.Guest) {
            // pendingVerificationId marks the step: null means phone entry, and a value means
            // sendOtp returned a challenge, so the code step is shown. A failed request leaves it null.
            if (pendingVerificationId == null) {
                // Sending requires consent and a phone number for which
                // ProfileRules.bangladeshPhone returns non-null; that normalised number is what
                // sendOtp receives. Consent cannot be toggled while a request is running.
                OutlinedTextField(phone, { phone = it }, label = { Text(stringResource(R.string.phone_number)) }, enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth()); ChecklistRow(stringResource(R.string.otp_consent), consent) { if (!busy) consent = it }; MatriShebaButton({ operation { AccountScreenSendOtp(auth, phoneState, challengeState, errorState)() } }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy && consent && ProfileRules.bangladeshPhone(phone) != null) { Text(stringResource(R.string.send_otp)) }
            } else {
                // Input keeps digits only, at most eight, so pasting "12-34 5678 9" yields
                // "12345678"; verify is enabled from four digits. The code is cleared after each
                // attempt and the pending id only after a success, so a failed attempt keeps the
                // code step open.
                OutlinedTextField(code, { code = it.filter(Char::isDigit).take(8) }, label = { Text(stringResource(R.string.enter_otp)) }, enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth()); MatriShebaButton({ operation { AccountScreenVerifyOtp(auth, challengeState, codeState, errorState)(); if (!error) pendingVerificationId = null } }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy && code.length >= 4) { Text(stringResource(R.string.verify_otp)) }
            }
            // Continuing as guest cancels the OTP flow, then resets phone, code, step and consent;
            // if cancelChallenge throws, these fields are kept and the error message shows.
            TextButton({ operation { AccountScreenCancelChallenge(auth, phoneState, codeState, challengeState, consentState)() } }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy) { Text(stringResource(R.string.continue_guest)) }
        } else {
            // Any session that is not Guest counts as signed in. Delete only opens the
            // confirmation dialog: its confirm button closes the dialog before starting
            // deleteAccount, while dismissing or Back just closes it.
            TextButton({ operation { AccountScreenLogout(auth)() } }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy) { Text(stringResource(R.string.logout)) }; TextButton({ confirmDelete = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy) { Text(stringResource(R.string.delete_remote_account)) }
        }
        // Both messages come from operation; error stays set until the next auth call starts.
        if (busy) Text(stringResource(R.string.auth_busy)); if (error) Text(stringResource(R.string.auth_error))
    }; if (confirmDelete) AlertDialog({ confirmDelete = false }, { TextButton({ confirmDelete = false; operation { AccountScreenDeleteAccount(auth, errorState)() } }) { Text(stringResource(R.string.delete)) } }, dismissButton = { TextButton({ confirmDelete = false }) { Text(stringResource(R.string.back)) } }, title = { Text(stringResource(R.string.delete_remote_account)) }, text = { Text(stringResource(R.string.account_delete_explain)) })
}
