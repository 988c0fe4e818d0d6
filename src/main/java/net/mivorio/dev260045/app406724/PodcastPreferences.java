package net.mivorio.dev260045.app406724;

import android.content.Context;

/** Player preferences; the app only plays streams. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
