// Stand-in for accompanist-glide (com.google.accompanist:accompanist-glide): that library was
// retired in the Compose 1.0 era and needs Glide, which this build doesn't have (it has coil).
// Only what the app calls: rememberGlidePainter(request) and the painter's loadState.
// The loading is handed to coil (coil-compose 2.7.0); ImageLoadState comes from
// accompanist-imageloading-core 0.15.0, which does run on Compose 1.7.
// Written from the app's callers; no vendor code.
@file:Suppress("DEPRECATION") // imageloading-core marks its types deprecated in favour of coil

package com.google.accompanist.glide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.decode.DataSource as CoilDataSource
import coil.request.ImageRequest
import coil.size.ViewSizeResolver
import com.google.accompanist.imageloading.DataSource
import com.google.accompanist.imageloading.ImageLoadState

/**
 * A painter for [request] (URL string, Uri, File, resource id... anything coil takes);
 * [GlidePainter.loadState] goes Empty -> Loading -> Success or Error. A null request ends in
 * Error, as coil treats it. The image is decoded to fit the hosting view (not the painter's draw
 * size, which coil would wait for), so the load runs even where nothing is drawn (Robolectric).
 */
@Composable
fun rememberGlidePainter(request: Any?): GlidePainter {
    val context = LocalContext.current
    val view = LocalView.current
    val imageRequest = remember(request, context, view) {
        ImageRequest.Builder(context).data(request).size(ViewSizeResolver(view)).build()
    }
    val coilPainter = rememberAsyncImagePainter(model = imageRequest)
    return remember(coilPainter) { GlidePainter(coilPainter) }
}

/** Draws coil's painter and tells its state as an [ImageLoadState]. */
@Stable
class GlidePainter internal constructor(private val coil: AsyncImagePainter) : Painter() {
    private var alpha = 1f
    private var colorFilter: ColorFilter? = null

    /** A snapshot read: composition that reads it recomposes when the load moves on. */
    val loadState: ImageLoadState
        get() {
            val request = coil.request.data
            return when (val s = coil.state) {
                is AsyncImagePainter.State.Empty -> ImageLoadState.Empty
                is AsyncImagePainter.State.Loading -> ImageLoadState.Loading(s.painter, request)
                is AsyncImagePainter.State.Success -> ImageLoadState.Success(
                    s.painter, s.result.dataSource.toImageLoading(), request
                )
                is AsyncImagePainter.State.Error ->
                    ImageLoadState.Error(request, s.painter, s.result.throwable)
            }
        }

    override val intrinsicSize: Size get() = coil.intrinsicSize

    override fun applyAlpha(alpha: Float): Boolean { this.alpha = alpha; return true }

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        this.colorFilter = colorFilter; return true
    }

    override fun DrawScope.onDraw() {
        with(coil) { draw(size, alpha, colorFilter) }
    }

    private fun CoilDataSource.toImageLoading(): DataSource = when (this) {
        CoilDataSource.MEMORY_CACHE, CoilDataSource.MEMORY -> DataSource.MEMORY
        CoilDataSource.DISK -> DataSource.DISK
        CoilDataSource.NETWORK -> DataSource.NETWORK
    }
}
