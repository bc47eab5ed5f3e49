package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Stand-in for media3-exoplayer-hls, which no registry reachable here serves. DefaultMediaSourceFactory
 * loads `HlsMediaSource$Factory` by name for HLS items; this one plays a plain VOD media playlist
 * (#EXTINF segments, no master playlist, encryption or live window) as its segments one after
 * another, through media3's progressive source and its TS extractor. The playlist is read when the
 * source is made.
 */
class HlsMediaSource private constructor() {
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val progressive = ProgressiveMediaSource.Factory(dataSourceFactory)

        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = apply { progressive.setDrmSessionManagerProvider(provider) }
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = apply { progressive.setLoadErrorHandlingPolicy(policy) }
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource {
            val base = mediaItem.localConfiguration!!.uri.toString()
            val playlist = DataSourceInputStream(dataSourceFactory.createDataSource(), DataSpec(mediaItem.localConfiguration!!.uri))
                .use { String(it.readBytes()) }
            val builder = ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem)
            var duration = C.TIME_UNSET
            for (line in playlist.lines().map(String::trim)) {
                if (line.startsWith("#EXTINF:")) duration = (line.substring(8).substringBefore(',').toDouble() * 1000).toLong()
                else if (line.isNotEmpty() && !line.startsWith("#")) {
                    builder.add(progressive.createMediaSource(MediaItem.fromUri(UriUtil.resolveToUri(base, line))), duration)
                    duration = C.TIME_UNSET
                }
            }
            return builder.build()
        }
    }
}
