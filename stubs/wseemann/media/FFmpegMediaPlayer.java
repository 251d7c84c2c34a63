/*
 * Stand-in for FFmpegMediaPlayer, whose native FFmpeg libraries can't load here: Android's own
 * MediaPlayer does the work.
 */
package wseemann.media;

import android.media.MediaPlayer;

/**
 * Listeners here are MediaPlayer's, unlike the library, which declares its own nested listener
 * interfaces.
 */
public class FFmpegMediaPlayer extends MediaPlayer {
}
