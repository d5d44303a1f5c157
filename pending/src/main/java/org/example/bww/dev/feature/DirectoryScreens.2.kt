/*
 * Runs the nearby-directory location request for a Compose screen, holding all of its state in
 * MutableState and MutableIntState holders passed in by the caller. requestFix starts a coroutine
 * that asks DirectoryLocation for one fix. onPermissionsResult restarts that request after a
 * permission prompt, and locationLifecycleEffect ties it to the screen lifecycle. A shared integer
 * generation is the token that keeps them consistent. cancelFix advances it, and each coroutine
 * captures the value it started with, so results, failures and busy-flag resets from a superseded
 * request are dropped.
 */
package org.example.bww.dev.feature

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.example.bww.dev.core.data.DirectoryArea
import org.example.bww.dev.core.data.DirectoryLocation
import org.example.bww.dev.core.data.DirectoryPage
import org.example.bww.dev.core.data.DirectoryPoint

/**
 * One-line accessors that read or write the holder they are given; any write makes Compose
 * recompose the readers of that holder.
 */
private fun mode(state: MutableState<String>): String = state.value
private fun query(state: MutableState<String>): String = state.value
private fun isSearching(state: MutableState<Boolean>): Boolean = state.value
private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isLocating(state: MutableState<Boolean>): Boolean = state.value
private fun setLocating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun selectedTab(state: MutableState<String>): String = state.value
private fun sortOrder(state: MutableState<String>): String = state.value
private fun filterText(state: MutableState<String>): String = state.value
private fun regionCode(state: MutableState<String>): String = state.value
private fun countryCode(state: MutableState<String>): String = state.value
private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * These read intValue, so the primitive int is read without boxing.
 */
private fun pageIndex(state: MutableIntState): Int = state.intValue
private fun tabIndex(state: MutableIntState): Int = state.intValue
private fun regionIndex(state: MutableIntState): Int = state.intValue
private fun areas(state: MutableState<List<DirectoryArea>>): List<DirectoryArea> = state.value
private fun labels(state: MutableState<List<String>>): List<String> = state.value
private fun page(state: MutableState<DirectoryPage>): DirectoryPage = state.value
private fun isOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isExpandedMap(state: MutableState<Boolean>): Boolean = state.value
private fun setExpandedMap(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun title(state: MutableState<String>): String = state.value
private fun origin(state: MutableState<DirectoryPoint?>): DirectoryPoint? = state.value
private fun accuracy(state: MutableState<Float?>): Float? = state.value
private fun isAwaitingLocation(state: MutableState<Boolean>): Boolean = state.value
private fun setAwaitingLocation(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isLocationBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setLocationBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isLocationFailed(state: MutableState<Boolean>): Boolean = state.value
private fun setLocationFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun locationJob(state: MutableState<Job?>): Job? = state.value
private fun isAwaitingPermission(state: MutableState<Boolean>): Boolean = state.value
private fun setAwaitingPermission(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Reads the current request generation, the token that requestFix captures and compares against
 * when a fix or failure arrives.
 */
private fun locationGeneration(state: MutableIntState): Int = state.intValue

/** Invalidates any pending location request: bumps the generation so a late result is
 *  ignored, stops waiting for permission, cancels the running job and clears the busy flag. */
private fun cancelFix(
    generation: MutableIntState,
    awaitingPermission: MutableState<Boolean>,
    job: MutableState<Job?>,
    locationBusy: MutableState<Boolean>,
) {
    setLocationGeneration(generation, locationGeneration(generation) + 1)
    setAwaitingPermission(awaitingPermission, false)
    locationJob(job)?.cancel()
    // Clearing the reference means a second cancelFix finds no job and only advances the
    // generation again.
    setLocationJob(job, null)
    setLocationBusy(locationBusy, false)
}
// Starts a one-shot location request; a result from an outdated generation is ignored.
private fun requestFix(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    modeState: MutableState<String>,
    generationState: MutableIntState,
    awaitingState: MutableState<Boolean>,
    jobState: MutableState<Job?>,
    busyState: MutableState<Boolean>,
    originState: MutableState<DirectoryPoint?>,
    accuracyState: MutableState<Float?>,
    failedState: MutableState<Boolean>,
    location: DirectoryLocation,
    pageState: MutableIntState,
) {
    // Requests only run while mode is "nearby" and the owner is at least STARTED; otherwise this
    // returns without touching any state.
    if (mode(modeState) != "nearby" ||
        !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    ) return
    // Any earlier request is invalidated first, so the generation read on the next line belongs to
    // this request alone.
    cancelFix(generationState, awaitingState, jobState, busyState)
    val generation = locationGeneration(generationState)
    // Stale origin, accuracy and failure values are cleared before the new request starts.
    setOrigin(originState, null)
    setAccuracy(accuracyState, null)
    setLocationFailed(failedState, false)
    setLocationJob(jobState, scope.launch {
        // Busy is set inside the coroutine, so it becomes true only once the launched block begins
        // running.
        setLocationBusy(busyState, true)
        try {
            val fix = location.once()
            // The result is applied only if no cancelFix ran meanwhile (generation unchanged),
            // mode is still "nearby" and the screen is still STARTED; otherwise the fix is
            // discarded silently.
            if (generation == locationGeneration(generationState) &&
                mode(modeState) == "nearby" &&
                owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            ) {
                // A null fix stores a null origin and accuracy and marks the request as failed,
                // and the page index goes back to 0 either way.
                setOrigin(originState, fix?.point)
                setAccuracy(accuracyState, fix?.accuracyMeters)
                setLocationFailed(failedState, fix == null)
                setPageIndex(pageState, 0)
            }
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the coroutine end as cancelled instead of falling into
            // the generic catch and being recorded as a failure.
            throw e
        } catch (
            @Suppress("TooGenericExceptionCaught", "SwallowedException") e: Exception,
        ) {
            // Failures are reported only for the current generation, so an exception from a
            // superseded request leaves the newer request's state alone.
            if (generation == locationGeneration(generationState)) {
                setLocationFailed(failedState, true)
            }
        } finally {
            // The busy flag is cleared only by the request that still owns it; a superseded
            // request leaves it to cancelFix or to the newer request.
            if (generation == locationGeneration(generationState)) {
                setLocationBusy(busyState, false)
            }
        }
    })
}
private fun onPermissionsResult(
    owner: LifecycleOwner,
    location: DirectoryLocation,
    awaitingState: MutableState<Boolean>,
    modeState: MutableState<String>,
    scope: CoroutineScope,
    generationState: MutableIntState,
    jobState: MutableState<Job?>,
    busyState: MutableState<Boolean>,
    originState: MutableState<DirectoryPoint?>,
    accuracyState: MutableState<Float?>,
    failedState: MutableState<Boolean>,
    pageState: MutableIntState,
    it: Map<String, Boolean>,
) {
    // This is evaluated before the awaiting flag is cleared, because clearing it first would
    // always make it false.
    val shouldRequest = isAwaitingPermission(awaitingState) &&
        mode(modeState) == "nearby" &&
        owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    // The awaiting flag is cleared for every result, including results that arrive after mode
    // changed or the screen stopped.
    setAwaitingPermission(awaitingState, false)
    if (shouldRequest) {
        // Whether to proceed is decided by location.permitted(), not by the granted map passed in.
        if (location.permitted()) {
            requestFix(
                owner,
                scope,
                modeState,
                generationState,
                awaitingState,
                jobState,
                busyState,
                originState,
                accuracyState,
                failedState,
                location,
                pageState,
            )
        } else {
            // A refusal is recorded as a failed request, and busy is cleared, because no coroutine
            // will run to reset it.
            setLocationFailed(failedState, true)
            setLocationBusy(busyState, false)
        }
    }
}
private fun locationLifecycleEffect(
    owner: LifecycleOwner,
    generationState: MutableIntState,
    awaitingState: MutableState<Boolean>,
    jobState: MutableState<Job?>,
    busyState: MutableState<Boolean>,
    originState: MutableState<DirectoryPoint?>,
    accuracyState: MutableState<Float?>,
    awaitingLocationState: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Drops any pending location request and the last fix when the screen stops,
    // and cancels the request when the effect leaves the composition.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            // Stopping invalidates any request in flight and also drops the last fix, so the
            // screen must ask again after it restarts.
            cancelFix(generationState, awaitingState, jobState, busyState)
            setOrigin(originState, null)
            setAccuracy(accuracyState, null)
            // Also clears the awaiting-location flag, which cancelFix does not touch.
            setAwaitingLocation(awaitingLocationState, false)
        }
    }
    owner.lifecycle.addObserver(observer)
    // Disposal removes the observer before cancelling, so no further lifecycle event can reach
    // these holders once the effect leaves the composition.
    return effectScope.onDispose {
        owner.lifecycle.removeObserver(observer)
        cancelFix(generationState, awaitingState, jobState, busyState)
    }
}
