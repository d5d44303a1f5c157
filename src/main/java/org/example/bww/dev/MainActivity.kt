/*
 * Hosts the Compose UI. It gets a WellbeingViewModel built from the application's shared graph and
 * passes it, with the activity, to WellbeingRoot.
 */
package org.example.bww.dev

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import org.example.bww.dev.feature.WellbeingRoot
import org.example.bww.dev.feature.WellbeingViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: WellbeingViewModel by viewModels {
        // The cast fails unless the running Application is a WellbeingApp or a subclass of it.
        WellbeingViewModel.Factory((application as WellbeingApp).graph)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { WellbeingRoot(viewModel, this) }
    }
}
