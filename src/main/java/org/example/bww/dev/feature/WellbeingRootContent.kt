/*
 * Small private composables supply the pieces of the app's root chrome: a full-screen loading
 * view, a brand mark that adapts to font scale, back and help icons, and short labels read from
 * string resources. LoadingScreen wraps LoadingContent in a Surface to give it a themed
 * background. The RowScope extensions can only be called where a RowScope receiver is in scope,
 * and PrivacyRoute only inside an AnimatedContentScope.
 */
package org.example.bww.dev.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import org.example.bww.dev.R
import org.example.bww.dev.core.design.Indigo

@Composable
private fun LoadingContent() {
    // The three children are centred as a group and kept 16 dp apart by spacedBy with
    // CenterVertically, and the test tag lets UI tests find this screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("screen_loading"),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The image is decorative here, so its description is null and screen readers get the app
        // name from the Text below.
        Image(
            painter = painterResource(R.drawable.ms_brand_mark),
            contentDescription = null,
            modifier = Modifier.size(88.dp),
        )
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleLarge,
        )
        CircularProgressIndicator()
    }
}

@Composable
private fun LoadingScreen() {
    // Surface paints the theme's surface colour behind the content and sets a matching content
    // colour for the text and indicator.
    Surface(Modifier.fillMaxSize()) {
        LoadingContent()
    }
}

@Composable
private fun BrandMark() {
    // fontScale is the user's text-size multiplier, so 1.3 keeps the mark-and-name row while 1.5
    // or more switches to the lone mark.
    val scale = LocalDensity.current.fontScale
    // At large font scales only the mark is shown, labelled for accessibility.
    if (scale >= 1.5f) {
        Image(
            painter = painterResource(R.drawable.ms_brand_mark),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.size(36.dp),
        )
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In the row, the name Text is read aloud, so this image needs no description, unlike
            // the lone 36 dp mark.
            Image(
                painter = painterResource(R.drawable.ms_brand_mark),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
            )
            // One line with an ellipsis keeps the row at a single line even when the name is too
            // long to fit.
            Text(
                stringResource(R.string.app_name),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
                color = Indigo,
            )
        }
    }
}

@Composable
private fun BackIcon() {
    Icon(
        painterResource(R.drawable.ms_back),
        contentDescription = stringResource(R.string.back),
    )
}

@Composable
private fun RowScope.BadgeCount() {
    Text("999")
}

@Composable
private fun HelpIcon() {
    Icon(
        painterResource(R.drawable.ms_help),
        contentDescription = stringResource(R.string.help),
    )
}

@Composable
private fun RowScope.DataErrorText() {
    // The onErrorContainer colour is meant to be read on an errorContainer background.
    Text(
        stringResource(R.string.ms_data_error),
        color = MaterialTheme.colorScheme.onErrorContainer,
    )
}

@Composable
private fun AnimatedContentScope.PrivacyRoute(it: NavBackStackEntry) {
    // PrivacyScreen is called with no arguments, so nothing from the back stack entry reaches it.
    PrivacyScreen()
}

@Composable
private fun RowScope.ReturnAppText() {
    Text(stringResource(R.string.return_app))
}

@Composable
private fun RowScope.CloseText() {
    Text(stringResource(R.string.close))
}

@Composable
private fun HelpTitleText() {
    Text(stringResource(R.string.help_title))
}

@Composable
private fun RowScope.ShowMeText() {
    Text(stringResource(R.string.show_me))
}

@Composable
private fun RowScope.QuickExitText() {
    Text(stringResource(R.string.quick_exit))
}

/**
 * This shows the same close string as CloseText.
 */
@Composable
private fun RowScope.CloseDialogText() {
    Text(stringResource(R.string.close))
}
