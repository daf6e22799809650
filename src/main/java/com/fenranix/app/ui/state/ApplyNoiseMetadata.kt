/*
 * Reads the metadata for a noise type and sets it on the media item. The item is played on the
 * controller with repeat-all. Afterwards, the now-playing title is updated from that metadata.
 */
package com.fenranix.app.ui.state

import android.app.Application
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.fenranix.app.data.media.NoiseType
import com.fenranix.app.data.media.noiseMediaItem
import com.fenranix.app.data.media.readNoiseMetadata
import kotlinx.coroutines.flow.update

/**
 * 读取白噪音元数据后交给播放器循环播放;若正在播放的仍是该白噪音,用元数据标题更新显示名。
 */
internal suspend fun AppViewModel.applyNoiseMetadata(
    app: Application, seed: NoiseType, c: MediaController, type: String,
) {
    val metadata = readNoiseMetadata(app, seed)
    val item = noiseMediaItem(app, seed).buildUpon().setMediaMetadata(metadata).build()
    c.setMediaItem(item)
    c.repeatMode = Player.REPEAT_MODE_ALL
    c.prepare()
    c.play()
    // State changes only while nowPlaying is still the NOISE entry whose mediaId equals type. If
    // the metadata title is null or blank, seed.label is used.
    _state.update { s ->
        if (s.nowPlaying.kind == MediaKind.NOISE && s.nowPlaying.mediaId == type)
            s.copy(nowPlaying = s.nowPlaying.copy(
                title = metadata.title?.toString()?.takeIf { it.isNotBlank() } ?: seed.label,
            ))
        else s
    }
}
