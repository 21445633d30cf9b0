/*
 * Keeps composable lambdas in object vals, so each use gets the same instance: two image-state
 * placeholders, two empty bodies, a back icon and a cancel label.
 */
package de.jaltazo.ohrwerk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

object ComposableSingletons {
    // Shared composable lambdas used by the UI in CommonParts.kt
    object CommonKt {
        /**
         * Ignores both the image scope and the loading state, and fills the whole image slot with
         * Placeholder.
         */
        internal val loadingPlaceholder = @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading ->
            Placeholder(Modifier.fillMaxSize())
        }

        /**
         * Has the same body as the loading placeholder, but is typed for the Error state so it
         * fits the error slot.
         */
        internal val errorPlaceholder = @Composable { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Error ->
            Placeholder(Modifier.fillMaxSize())
        }

        internal val emptyContent: @Composable () -> Unit = @Composable {}

        internal val backIcon: @Composable () -> Unit = @Composable {
            // Icons.AutoMirrored flips the arrow in right-to-left layouts, and the German content
            // description is what accessibility services read.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = "Zurück",
            )
        }

        /**
         * The RowScope receiver lets this lambda serve as a button's content.
         */
        internal val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text("Abbrechen")
        }

        /**
         * Has the same empty body as emptyContent, but is a separate instance.
         */
        internal val emptyContentOther: @Composable () -> Unit = @Composable {}
    }
}
