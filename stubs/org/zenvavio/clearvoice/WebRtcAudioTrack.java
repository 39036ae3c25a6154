// Stand-in for the WebRTC voice engine's playback class: the engine, with its native code, is not
// part of this project. It only keeps the mute state that the engine's playout thread reads.
package org.zenvavio.clearvoice;

public class WebRtcAudioTrack {
    static volatile boolean mSpeakerMute = false;

    public static void setSpeakerMute(boolean mute) {
        mSpeakerMute = mute;
    }
}
