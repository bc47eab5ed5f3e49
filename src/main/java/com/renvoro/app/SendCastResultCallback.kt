/*
 * Handles the reply to a cast load request for one episode. On success it pauses local playback,
 * sets casting and calls record(), and on failure it shows the status code.
 */
package com.renvoro.app

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback

internal class SendCastResultCallback(
    private val id: Int,
    private val activity: PlayerActivity,
) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        // Drops replies for an episode that is no longer current, or replies that arrive while the
        // activity is finishing.
        if (id != activity.episodeId || activity.isFinishing) return
        if (result.status.isSuccess) {
            activity.player?.pause()
            activity.casting = true
            activity.status.text = "Transmitindo na TV."
            activity.record()
        } else activity.status.text = "A TV recusou o vídeo (código ${result.status.statusCode})."
    }
}
