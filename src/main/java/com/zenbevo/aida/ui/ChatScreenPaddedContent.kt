/*
 * Lays out the chat body inside the padding it is given: a greeting with three suggestion chips
 * when there are no messages and no typing text, or else a scrolling message list with a live
 * typing bubble and a floating scroll-down button. An optional row of picked-image thumbnails and
 * the composer follow below it. UI state is read through the State delegate inside invoke, so
 * recomposition follows every change to it. Composer text and the fullscreen image are written
 * back through MutableState delegates that the caller owns. The auto-scroll effect and the
 * scroll-down button compute the same last index, so both land on the typing bubble when it is
 * present.
 */
package com.zenbevo.aida.ui

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbevo.aida.AidaViewModel
import com.zenbevo.aida.ChatUiState
import com.zenbevo.aida.R
import com.zenbevo.aida.data.Message
import com.zenbevo.aida.data.MessageType
import coil.compose.rememberAsyncImagePainter
import com.zenbevo.aida.ui.theme.AidaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the screen's dependencies so the content can be called later with the padding. The
 * delegates are kept as State objects rather than plain values, so they are read only during
 * composition and stay current.
 */
internal class ChatScreenPaddedContent(
    private val stateDelegate: State<ChatUiState>,
    private val pickedImages: List<Uri>,
    private val colors: AidaColors,
    private val accentClr: Color,
    private val accent: String,
    private val onPickImages: () -> Unit,
    private val vm: AidaViewModel,
    private val onClearImages: () -> Unit,
    private val onVoiceInput: () -> Unit,
    private val scope: CoroutineScope,
    private val fullscreenImageDelegate: MutableState<String?>,
    private val composerTextDelegate: MutableState<String>,
) {
    /**
     * Being an invoke operator, an instance is called like a function with the padding values.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // imePadding comes after the outer padding, so the column also shrinks above the soft
        // keyboard and keeps the composer in view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The list state is remembered at column level, so the auto-scroll effect and the
            // scroll-down button share one scroll position.
            val listState = rememberLazyListState()
            val displayMessages = stateDelegate.value.messages
            
            // Авто-скролл при добавлении сообщений или изменении typingText
            LaunchedEffect(displayMessages.size, stateDelegate.value.typingText) {
                // The effect restarts whenever the message count or the typing text changes, so
                // each new chunk of typed text cancels the running scroll and starts another. With
                // 5 messages and typing text present, lastIndex is 4 + 1 = 5, which is the typing
                // item after message indices 0 to 4. With no messages and no typing, it is -1 and
                // nothing scrolls.
                val lastIndex = displayMessages.size - 1 + if (stateDelegate.value.typingText != null) 1 else 0
                if (lastIndex >= 0) {
                    listState.animateScrollToItem(lastIndex)
                }
            }

            // The greeting shows only while both are absent, so the list replaces it as soon as
            // typing begins, even before the first message is stored.
            if (displayMessages.isEmpty() && stateDelegate.value.typingText == null) {
                // weight(1f) takes all the height left over, which pushes the preview row and the
                // composer to the bottom.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier.padding(32.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Avatar Aida
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(CircleShape)
                                .background(colors.surface2),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                painter = painterResource(R.drawable.aida),
                                contentDescription = "Aida",
                                modifier = Modifier.size(56.dp).clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        }

                        Spacer(modifier = Modifier.height(20.dp))

                        Text(
                            text = "Чем могу помочь?",
                            color = colors.text,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(modifier = Modifier.height(28.dp))

                        // 3 произвольных подсказки из пула
                        val suggestions = remember(stateDelegate.value.suggestionSeed) {
                            // Keyed on suggestionSeed, the same three shuffled suggestions survive
                            // recomposition and change only when the seed changes. If the pool
                            // holds fewer than three, take returns all of them.
                            SUGGESTION_POOL.shuffled().take(3)
                        }
                        // Tapping a chip sends its text straight to the view model with no images,
                        // and it leaves the composer text untouched.
                        suggestions.forEach { suggestion ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 5.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .border(1.dp, colors.line, RoundedCornerShape(14.dp))
                                    .clickable { vm.sendMessage(suggestion.text) }
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Icon(
                                    imageVector = suggestion.icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = accentClr
                                )
                                Spacer(modifier = Modifier.width(12.dp))
                                Text(
                                    text = suggestion.text,
                                    color = colors.text,
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                }
            } else {
                // The Box lets the scroll-down button overlay the bottom of the list, and the
                // weight gives the list the free height.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(16.dp),
                        reverseLayout = false,
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // Messages fill indices 0 to size - 1, so the typing item that follows
                        // sits at index size. This matches the lastIndex arithmetic.
                        items(displayMessages) { message ->
                            messageItem(message, colors, accent, vm, fullscreenImageDelegate)
                        }

                        // Индикатор печатания
                        if (stateDelegate.value.typingText != null) {
                            item {
                                // The typing bubble is added as one extra item only while
                                // typingText is non-null.
                                typingIndicator(colors, accent, vm, stateDelegate)
                            }
                        }
                    }

                    // Кнопка скролла вниз
                    val showScrollDown = remember {
                        // derivedStateOf reads layoutInfo on every scroll frame, but recomposition
                        // happens only when the Boolean flips. With 10 items and last visible
                        // index 7, 7 < 9 shows the button; at index 9 it hides. An empty list
                        // gives 0 items, so it stays hidden.
                        derivedStateOf {
                            val info = listState.layoutInfo
                            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: 0
                            info.totalItemsCount > 0 && lastVisible < info.totalItemsCount - 1
                        }
                    }
                    if (showScrollDown.value) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 12.dp)
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(colors.surface2)
                                .border(1.dp, colors.line, CircleShape)
                                .clickable {
                                    // animateScrollToItem suspends, so the click starts it in the
                                    // supplied scope. The index is computed exactly as in the
                                    // auto-scroll effect, from the message list this composition
                                    // captured.
                                    scope.launch {
                                        val lastIndex = displayMessages.size - 1 +
                                            if (stateDelegate.value.typingText != null) 1 else 0
                                        if (lastIndex >= 0) {
                                            listState.animateScrollToItem(lastIndex)
                                        }
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.ArrowDownward,
                                contentDescription = "Вниз",
                                modifier = Modifier.size(20.dp),
                                tint = colors.text
                            )
                        }
                    }
                }
            }

            // Превью выбранных изображений
            // The preview row is added only when images are picked, so it takes no height
            // otherwise.
            if (pickedImages.isNotEmpty()) {
                // The thumbnails scroll horizontally when more images are picked than fit the
                // width.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    content = {
                        items(pickedImages) { uri ->
                            pickedImageItem(uri)
                        }
                    }
                )
            }

            // The composer's text lives in the hoisted delegate. onSend passes the trimmed text
            // together with the current pickedImages before it empties the text and calls
            // onClearImages, so the images are handed over before the caller clears them.
            Composer(
                colors = colors,
                accentClr = accentClr,
                accent = accent,
                text = composerTextDelegate.value,
                onTextChange = { newText -> composerTextDelegate.value = newText },
                isGenerating = stateDelegate.value.isGenerating,
                hasImages = pickedImages.isNotEmpty(),
                onAttach = onPickImages,
                onSend = {
                    vm.sendMessage(composerTextDelegate.value.trim(), pickedImages)
                    composerTextDelegate.value = ""
                    onClearImages()
                },
                onStop = { vm.stopGeneration() },
                onVoiceInput = onVoiceInput,
                onGenerateImage = { prompt -> vm.generateImage(prompt) }
            )
        }
    }
}

/**
 * Tapping an image inside the bubble stores its value in the shared fullscreen-image state that
 * the caller passed in.
 */
@Composable
private fun messageItem(message: Message, colors: AidaColors, accent: String, vm: AidaViewModel, fullscreenImage: MutableState<String?>) {
    MessageBubble(message, colors, accent, vm, onImageClick = { fullscreenImage.value = it })
}

// The answer as typed so far; empty text shows the thinking dots.
@Composable
private fun typingIndicator(colors: AidaColors, accent: String, vm: AidaViewModel, state: State<ChatUiState>) {
    // A new AI-typed Message is built from the current typing text on each composition, so the
    // in-progress answer reuses the normal bubble with isTyping set. orEmpty turns a null into
    // empty text.
    MessageBubble(Message(state.value.typingText.orEmpty(), MessageType.AI), colors, accent, vm, isTyping = true)
}

@Composable
private fun pickedImageItem(uri: Uri) {
    // Coil's async painter loads the picked URI in the background. Each thumbnail is cropped to a
    // 64 dp rounded square, with an 8 dp gap after it.
    Image(
        painter = rememberAsyncImagePainter(uri),
        contentDescription = "Выбранное изображение",
        modifier = Modifier.padding(end = 8.dp).size(64.dp).clip(RoundedCornerShape(12.dp)),
        contentScale = ContentScale.Crop
    )
}
