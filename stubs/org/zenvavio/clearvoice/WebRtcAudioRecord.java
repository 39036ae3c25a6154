// Stand-in for the WebRTC voice engine's recording class: the engine, with its native code, is not
// part of this project. It only keeps the mute state that the engine's recording thread reads.
package org.zenvavio.clearvoice;

public class WebRtcAudioRecord {
    static volatile boolean mMicrophoneMute = false;

    public static void setMicrophoneMute(boolean mute) {
        mMicrophoneMute = mute;
    }
}
