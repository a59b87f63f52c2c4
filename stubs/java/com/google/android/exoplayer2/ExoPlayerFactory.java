// Stand-in for ExoPlayer's ExoPlayerFactory, which ExoPlayer removed after 2.11 (not served any
// more): the one member the app calls hands on to the served 2.14's SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
