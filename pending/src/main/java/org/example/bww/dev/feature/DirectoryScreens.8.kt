/*
 * Keeps the directory screens' remembered Compose state behind small named readers and writers,
 * draws the header of a facility's detail list, and turns a facility into phone, map and website
 * actions. Callers own the State objects, and the helpers only read or assign their value. Any
 * composable that reads the same state sees each write and recomposes. The action helpers take the
 * Activity from the caller and pass the label string through unchanged.
 */
package org.example.bww.dev.feature

import android.app.Activity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import org.example.bww.dev.core.data.DirectoryArea
import org.example.bww.dev.core.data.DirectoryFacility
import org.example.bww.dev.core.data.DirectoryLinks
import org.example.bww.dev.core.data.DirectoryPage
import org.example.bww.dev.core.data.DirectoryPoint
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.design.Heading

// Header item of the facility detail list: name, type and verification state.
@Composable
private fun facilityDetailItem(
    facility: DirectoryFacility,
    state: State<UserPreferences>,
    item: LazyItemScope
) {
    val facilityRow = facility
    with(item) {
        // The name shown depends on the bengali flag of the current preferences, so changing that
        // preference redraws this header.
        Heading(facilityRow.label(facilityPreferences(state).bengali))
        Text(facilityRow.type)
        DirectoryVerification(facilityRow)
    }
}

// Read and write the remembered state of the directory screens.
private fun facilityOf(state: MutableState<DirectoryFacility>): DirectoryFacility = state.value

/**
 * Reads intValue, which holds a primitive Int without boxing; the page, tab and refresh-count
 * setters below use the same field.
 */
private fun pageIndex(state: MutableIntState): Int = state.intValue

/**
 * The call and map prompts have separate flags, so showing one does not hide the other; each must
 * be set back to false on its own.
 */
private fun isCallPromptShown(state: MutableState<Boolean>): Boolean = state.value

private fun setCallPromptShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMapPromptShown(state: MutableState<Boolean>): Boolean = state.value

private fun setMapPromptShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun dialFacility(activity: Activity, facility: DirectoryFacility, label: String) {
    // Passes the facility's phone field as stored, with no formatting or empty check here.
    dial(activity, facility.phone, label)
}

private fun openMaps(activity: Activity, facility: DirectoryFacility, label: String) {
    // Unlike the website action, the maps link is built from the whole facility by
    // DirectoryLinks.maps rather than read from a single field.
    sourceLink(activity, DirectoryLinks.maps(facility), label)
}

private fun openWebsite(activity: Activity, facility: DirectoryFacility, label: String) {
    sourceLink(activity, facility.url, label)
}

/**
 * Both preference readers return the same current snapshot, neither copying nor filtering it.
 */
private fun facilityPreferences(state: State<UserPreferences>) = state.value

private fun nationalPreferences(state: State<UserPreferences>) = state.value

private fun setFacility(state: MutableState<DirectoryFacility>, facility: DirectoryFacility) {
    // Replaces the whole facility object; no fields are merged from the previous value.
    state.value = facility
}

private fun setFacilityPageIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setRegion(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setArea(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedPlace(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedFacility(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedCategory(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPageNumber(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setTotalPages(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setSelectedTab(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setAreas(state: MutableState<List<DirectoryArea>>, value: List<DirectoryArea>) {
    state.value = value
}

private fun setLabels(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setPage(state: MutableState<DirectoryPage>, value: DirectoryPage) {
    state.value = value
}

/**
 * The coordinate and the latitude and longitude texts are stored as plain strings, with no parsing
 * or range check on write.
 */
private fun setSelectedCoordinate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPoint(state: MutableState<DirectoryPoint>, value: DirectoryPoint) {
    state.value = value
}

private fun setZoom(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * The parameter is a non-null Job, so this setter never clears the state back to null, and it does
 * not cancel a job already stored.
 */
private fun setJob(state: MutableState<Job?>, value: Job) {
    state.value = value
}

private fun setRefreshCount(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setChoice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLatText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLngText(state: MutableState<String>, value: String) {
    state.value = value
}
