package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

/**
 * Plays an audio file inline. The VideoView player does the work: it prepares the MediaPlayer,
 * reports completion, errors and preparation, and serves as the MediaController's player.
 */
public class AudioView extends VideoView {

    /**
     * Only the code constructor exists, so this view cannot be inflated from XML.
     */
    public AudioView(Context context) {
        super(context);
    }

    /**
     * Audio goes through VideoView's own playback path; no separate player is created.
     */
    public void setAudioURI(Uri uri) {
        setVideoURI(uri);
    }
}
