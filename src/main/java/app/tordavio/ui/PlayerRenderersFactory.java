/*
 * Builds the renderers for a media3 player owned by PlayerActivity: video, audio, text, metadata,
 * camera motion and image. Audio goes through a DefaultAudioSink that runs the activity's
 * audioProcessor. Metadata is handled by MetadataRenderer from app.tordavio.metadata.
 */
package app.tordavio.ui;

import android.content.Context;
import android.os.Handler;

import app.tordavio.PlayerActivity;

import java.util.ArrayList;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.image.ImageDecoder;
import androidx.media3.exoplayer.image.ImageRenderer;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.video.spherical.CameraMotionRenderer;
import app.tordavio.metadata.MetadataRenderer;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerRenderersFactory implements RenderersFactory {
    public final PlayerActivity activity;
    public final Context context;
    /**
     * Created once per factory, so every call to createRenderers reuses this same adapter factory.
     */
    public final MediaCodecAdapter.Factory codecAdapterFactory;

    public PlayerRenderersFactory(PlayerActivity activity) {
        this.activity = activity;
        this.context = activity;
        this.codecAdapterFactory = new DefaultMediaCodecAdapterFactory(activity);
    }

    /**
     * Returns the renderers in the order they are added. The video and audio renderers share one
     * codec adapter factory, the default codec selector and the caller's handler.
     */
    @Override
    public final Renderer[] createRenderers(Handler handler, VideoRendererEventListener videoHost, AudioRendererEventListener audioHost, TextOutput textHost, MetadataOutput metadataHost) {
        ArrayList renderers = new ArrayList();
        MediaCodecSelector codecSelector = MediaCodecSelector.DEFAULT;
        // The false argument turns off decoder fallback. Joining time and the dropped-frame count
        // to report use the DefaultRenderersFactory constants.
        renderers.add(new MediaCodecVideoRenderer(this.context, this.codecAdapterFactory, codecSelector, DefaultRenderersFactory.DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS, false, handler, videoHost, DefaultRenderersFactory.MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
        Intrinsics.checkNotNullParameter(this.context, "context");
        DefaultAudioSink.Builder builder = new DefaultAudioSink.Builder(this.context);
        // activity.audioProcessor is read when renderers are built, so it must be set on the
        // activity before the player creates them.
        AudioProcessor[] processors = new AudioProcessor[]{this.activity.audioProcessor};
        builder.setAudioProcessors(processors);
        DefaultAudioSink audioSink = builder.build();
        renderers.add(new MediaCodecAudioRenderer(this.context, this.codecAdapterFactory, codecSelector, false, handler, audioHost, audioSink));
        // Text and metadata renderers are tied to the looper of the handler passed in, so the
        // handler must not be null.
        renderers.add(new TextRenderer(textHost, handler.getLooper()));
        renderers.add(new MetadataRenderer(metadataHost, handler.getLooper()));
        renderers.add(new CameraMotionRenderer());
        renderers.add(new ImageRenderer(ImageDecoder.Factory.DEFAULT, null));
        // A fresh array on each call, so renderers are never shared between players.
        return (Renderer[]) renderers.toArray(new Renderer[0]);
    }
}
