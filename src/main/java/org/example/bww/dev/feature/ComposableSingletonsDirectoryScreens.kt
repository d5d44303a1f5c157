/*
 * Holds reusable Compose content lambdas for the directory screens: list items, button contents
 * and labels, each rendering localized string resources. Because each is a val in an object, one
 * lambda instance exists per process, and call sites pass the same reference on every
 * recomposition. Strings resolve through stringResource only when a lambda runs, so the text
 * follows the current configuration. The receiver type marks where each one fits: LazyItemScope
 * for lazy list item blocks, RowScope for button content slots, and no receiver for slots that
 * take a plain composable, such as labels. None of them hold state, so the order of use does not
 * matter.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R
import org.example.bww.dev.core.model.Track

// Shared, state-free composable content used by the directory screens.
internal object ComposableSingletonsDirectoryScreens {
    /**
     * Needs a LazyItemScope receiver, so it fits only a lazy list item block and not a button
     * slot; it passes the dir_title string and a drawable resource to BrandIntro.
     */
    internal val directoryIntroItem: @Composable LazyItemScope.() -> Unit = {
        BrandIntro(stringResource(R.string.dir_title), imageRes = R.drawable.ms_scene_doctor_consult)
    }

    internal val nearbyLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_nearby))
    }

    internal val allLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_all))
    }

    internal val directLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_direct))
    }

    internal val indirectLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_indirect))
    }

    /**
     * Takes bodyMedium from the enclosing MaterialTheme, so its size and weight follow whatever
     * theme wraps the screen.
     */
    internal val discoveryItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.dir_discovery),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val careVisitButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.step10_care_visit))
    }

    internal val workerGuideButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.step10_worker_guide))
    }

    internal val useProfileAreaButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.a07_use_profile_area))
    }

    internal val supportNoteItem: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.dir_support_note))
    }

    internal val searchLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_search))
    }

    internal val ancillaryLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_ancillary))
    }

    internal val clearFiltersButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.step10_clear_filters))
    }

    internal val manualButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_manual))
    }

    internal val clearLocationButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_clear_location))
    }

    internal val duplicatesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.dir_duplicates),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val osmItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.dir_osm),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * The testTag "directory_loading" lets UI tests find this item, and renaming the tag breaks
     * any lookup by that exact string.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.dir_loading),
            modifier = Modifier.testTag("directory_loading"),
        )
    }

    internal val loadRetryButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_retry))
    }

    /**
     * Shows the same step10_clear_filters text as clearFiltersButtonContent, but it is a distinct
     * lambda instance, so either can change without affecting the other.
     */
    internal val retryClearFiltersButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.step10_clear_filters))
    }

    internal val previousPageButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_prev))
    }

    internal val nextPageButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_next))
    }

    /**
     * Emits SectionTitle and then Text inside one lazy item, so both scroll and recycle together
     * as a single list entry.
     */
    internal val nationalSupportItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.national_support))
        Text(stringResource(R.string.national_separate))
    }

    /**
     * The accent colour comes from topicColor(Track.WASH), which ties this notice's colour to that
     * track's value rather than to a fixed colour.
     */
    internal val noLocalServicesItem: @Composable LazyItemScope.() -> Unit = {
        NoticePanel(
            title = stringResource(R.string.local_services),
            body = stringResource(R.string.no_verified_services),
            image = R.drawable.ms_location,
            color = topicColor(Track.WASH),
        )
    }

    internal val allContextsButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.all_contexts))
    }

    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_close))
    }

    internal val lookupLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_lookup))
    }

    /**
     * Displays the same dir_search text as searchLabel, kept as a separate instance with the same
     * plain-label shape.
     */
    internal val dialogSearchLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_search))
    }

    internal val anyButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_any))
    }

    internal val applyButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_apply))
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_cancel))
    }

    /**
     * Plain-label form of dir_manual. manualButtonContent shows the same string but requires a
     * RowScope receiver, so the two cannot be swapped at call sites.
     */
    internal val manualLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_manual))
    }

    internal val latitudeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_latitude))
    }

    internal val longitudeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.dir_longitude))
    }

    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_retry))
    }

    internal val openDialerButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.open_dialer))
    }

    internal val openSourceButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.source_open))
    }

    /**
     * Like every RowScope entry here, this supplies only the button's text; the click action and
     * enabled state come from the Button at the call site.
     */
    internal val licenseButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dir_license))
    }
}
