/*
 * Holds reusable composable lambdas for the topic screens: close glyphs, a back icon, button
 * labels, plain texts and lazy-list items for empty, pending, saved and debug states. Each
 * top-level val keeps one lambda instance, so every use shares the same object instead of building
 * a new one. The receiver type of each lambda limits where it can go: RowScope for row content
 * such as button labels, ColumnScope for column content, and LazyItemScope for lazy-list items.
 * panelItem calls pendingTopicBodyText, so those two must keep matching receivers.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import org.example.bww.dev.R
import org.example.bww.dev.core.design.Panel

/**
 * The three close lambdas render the same glyph but are separate instances, so each call site
 * keeps its own object.
 */
internal val closeText1: @Composable () -> Unit = {
	Text(
		"×",
		style = MaterialTheme.typography.titleLarge,
	)
}

internal val closeText2: @Composable () -> Unit = {
	Text(
		"×",
		style = MaterialTheme.typography.titleLarge,
	)
}

internal val closeText3: @Composable () -> Unit = {
	Text(
		"×",
		style = MaterialTheme.typography.titleLarge,
	)
}

internal val clearQuickProfileButtonText: @Composable RowScope.() -> Unit = {
	Text(
		text = stringResource(R.string.clear_quick_profile),
	)
}

internal val backIcon: @Composable () -> Unit = {
	Icon(
		painter = painterResource(R.drawable.ms_back),
		contentDescription = stringResource(R.string.back),
	)
}

internal val allLifeStagesButtonText: @Composable RowScope.() -> Unit = {
	Text(
		text = stringResource(R.string.all_life_stages),
	)
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
	Text(
		text = stringResource(R.string.cancel),
	)
}

internal val ageLifeStageText: @Composable () -> Unit = {
	Text(
		text = stringResource(R.string.age_life_stage),
	)
}

internal val allLifeStagesButtonText2: @Composable RowScope.() -> Unit = {
	Text(
		text = stringResource(R.string.all_life_stages),
	)
}

internal val searchTopicsText: @Composable () -> Unit = {
	Text(
		text = stringResource(R.string.search_topics),
	)
}

internal val filtersOutlinedButtonText: @Composable RowScope.() -> Unit = {
	Text(
		text = stringResource(R.string.filters),
	)
}

internal val clearFiltersButtonText1: @Composable RowScope.() -> Unit = {
	Text(
		text = stringResource(R.string.clear_filters),
	)
}

/**
 * Pairs the no-saved illustration with the no-results text, and can be passed directly as the
 * content of a lazy-list item.
 */
internal val brandEmptyItem: @Composable LazyItemScope.() -> Unit = {
	BrandEmpty(
		R.drawable.ms_empty_no_saved,
		stringResource(R.string.no_results),
	)
}

internal val applyFiltersButtonText: @Composable RowScope.() -> Unit = {
	Text(
		text = stringResource(R.string.apply_filters),
	)
}

internal val clearFiltersButtonText2: @Composable RowScope.() -> Unit = {
	Text(
		text = stringResource(R.string.clear_filters),
	)
}

internal val filtersText: @Composable () -> Unit = {
	Text(
		text = stringResource(R.string.filters),
	)
}

/**
 * The "topic_pending" test tag lets UI tests find this text by that string.
 */
internal val pendingTopicBodyText: @Composable ColumnScope.() -> Unit = {
	Text(
		text = stringResource(R.string.pending_topic_body),
		modifier = Modifier.testTag("topic_pending"),
	)
}

internal val panelItem: @Composable LazyItemScope.() -> Unit = {
	Panel {
		// This call compiles only because Panel's content lambda supplies a ColumnScope receiver,
		// which pendingTopicBodyText requires.
		pendingTopicBodyText()
	}
}

internal val savedTopicItem: @Composable LazyItemScope.() -> Unit = {
	Text(
		text = stringResource(R.string.saved_topic_success),
		modifier = Modifier.testTag("topic_saved").semantics {
			// A polite live region makes accessibility services announce the saved message when it
			// appears or changes, without interrupting speech already in progress.
			liveRegion = LiveRegionMode.Polite
		},
	)
}

internal val backAllTopicsButtonText: @Composable RowScope.() -> Unit = {
	Text(
		text = stringResource(R.string.back_all_topics),
	)
}

/**
 * Uses SectionTitle for the debug samples heading, not plain Text.
 */
internal val debugSamplesItem: @Composable LazyItemScope.() -> Unit = {
	SectionTitle(stringResource(R.string.debug_samples))
}
