package com.zenbevo.aida.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.zenbevo.aida.ui.theme.AidaColors

// Shows a generated picture from a URL with a loading placeholder, an error placeholder
// and a click handler.
@Composable
fun GeneratedImage(url: String, colors: AidaColors, onClick: () -> Unit) {
    // The 280 dp cap covers the loaded picture and both placeholders, and ContentScale.Fit keeps
    // the picture's aspect ratio inside it. Clipping comes before clickable, so the press ripple
    // follows the rounded corners. The click handler stays active while loading and after an
    // error.
    SubcomposeAsyncImage(
        model = url,
        contentDescription = "Изображение",
        modifier = Modifier
            .sizeIn(maxWidth = 280.dp, maxHeight = 280.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable { onClick() },
        loading = {
            Box(
                Modifier
                    .size(220.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.surface2),
                contentAlignment = Alignment.Center,
            ) {
                // The fixed 220 dp placeholder gives the bubble a size before the picture's
                // dimensions are known.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = colors.muted,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Генерирую…", color = colors.muted, fontSize = 12.sp)
                }
            }
        },
        error = {
            Box(
                Modifier
                    .size(220.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.surface2),
                contentAlignment = Alignment.Center,
            ) {
                // Same size and shape as the loading placeholder, so the layout does not jump when
                // loading fails.
                Text("Не удалось загрузить", color = colors.muted, fontSize = 12.sp)
            }
        },
        contentScale = ContentScale.Fit,
    )
}
