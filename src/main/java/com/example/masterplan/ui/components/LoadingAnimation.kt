/*
 * Renders the loading drawable through Coil, using an image loader with an animated-image decoder
 * suited to the device's API level.
 */
package com.example.masterplan.ui.components

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import com.example.masterplan.R

@Composable
fun LoadingAnimation(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Remembered so that the loader and its decoder registry are built once per composition
    // instead of on every recomposition.
    val imageLoader = remember {
        ImageLoader.Builder(context)
            .components {
                // ImageDecoderDecoder relies on the platform ImageDecoder, which exists only from
                // API 28 (P). Older devices fall back to GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .build()
    }

    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(R.drawable.loading)
            .build(),
        contentDescription = "Loading",
        imageLoader = imageLoader,
        modifier = modifier
    )
}
