/*
 * Routes voice-session audio on Android between the earpiece, the loudspeaker, a wired headset and
 * a Bluetooth headset, and keeps that route in step with plug events, audio focus and phone calls.
 * startAudioMgr registers a broadcast receiver and a call-state listener and then asks for audio
 * focus. When focus is granted, the route is chosen and applied. stopAudioMgr undoes these steps.
 * Each route change goes from setSpeakerOut, which picks a SPEAKER_TYPE from the headset flags and
 * the user's loudspeaker preference, into setSpeakerType, which only touches AudioManager while
 * focus is held. Bluetooth SCO is retried on a main-looper Handler until its broadcast reports it
 * connected.
 */
package org.zenvavio.clearvoice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cloudroom.tool.CRLog;

@SuppressLint("NewApi")
public class CRAudioHelper {
    private final static String TAG = "CRAudioHelper";
    /**
     * Mode applied for every non-loudspeaker route, when SCO is opened or closed, and before focus
     * is requested or released. setAudioManagetMode changes it only for calls made afterwards.
     */
    private static int AUDIO_MANAGER_MODE = AudioManager.MODE_IN_COMMUNICATION;

    private static CRAudioHelper mInstanse = null;

    /**
     * Creates the single instance on first use. The method is synchronized so that two threads
     * calling it at the same time get the same object. init must run before startAudioMgr, because
     * mContext and mAudioManager stay null until then.
     */
    public final static synchronized CRAudioHelper getInstance() {
        if (mInstanse == null) {
            mInstanse = new CRAudioHelper();
        }
        return mInstanse;
    }

    protected final static synchronized void setAudioManagetMode(int mode) {
        AUDIO_MANAGER_MODE = mode;
    }

    /**
     * 注意构造方法为private类型
     */
    private CRAudioHelper() {
    }

    /**
     * Stores the application context, so the singleton does not keep a reference to the component
     * that called it.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The callback receives the SPEAKER_TYPE ordinal plus one: 1 earpiece, 2 loudspeaker, 3 wired
     * headset, 4 Bluetooth headset.
     */
    public interface SpeakerCallback {
        void notifySpeakerChanged(int type);
    }

    private SpeakerCallback mSpeakerCallback = null;

    public void setSpeakerCallback(SpeakerCallback callback) {
        mSpeakerCallback = callback;
    }

    /**
     * Keep this order, because setSpeakerType reports ordinal()+1 to SpeakerCallback.
     */
    enum SPEAKER_TYPE {
        SPEAKER_HEADPHONE,// 听筒
        SPEAKER_OUT,// 免提
        SPEAKER_HEADSET_WIRED,// 有线耳机
        SPEAKER_HEADSET_BT// 蓝牙耳机
    }

    /**
     * mAudioNeedReset is set when a phone call goes off-hook or focus is lost for a while.
     * resetSpeaker clears it once focus is back and the route has been reapplied.
     */
    private boolean mAudioNeedReset = false;
    private boolean mAudioStarted = false;
    private Context mContext = null;
    private AudioManager mAudioManager = null;

    @SuppressLint("HandlerLeak")
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mSavedAudioMode = AudioManager.MODE_NORMAL;

    /**
     * Returns at once if already started. The receiver is registered first, so the headset flags
     * are filled in before requestAudioFocus uses them to pick the first route.
     */
    public void startAudioMgr() {
        if (mAudioStarted)
            return;
        mAudioNeedReset = false;
        mAudioStarted = true;
        mSavedAudioMode = mAudioManager.getMode();
        CRLog.i("%s startAudioMgr mSavedAudioMode:%d AUDIO_MANAGER_MODE:%d", TAG, mSavedAudioMode, AUDIO_MANAGER_MODE);
        watchHeadset();
        watchPhoneCallState();
        requestAudioFocus();
        CRLog.i("%s startAudioMgr end", TAG);
    }

    /**
     * Routes to the earpiece with notifyType 0 (no callback) while focus is still held, so SCO is
     * closed and the loudspeaker turned off before focus is abandoned and the mode returns to
     * MODE_NORMAL. The call state is reset to idle so that a later start is not blocked by a stale
     * value.
     */
    public void stopAudioMgr() {
        if (!mAudioStarted)
            return;
        mAudioNeedReset = false;
        mPhoneCallState = TelephonyManager.CALL_STATE_IDLE;
        setSpeakerType(SPEAKER_TYPE.SPEAKER_HEADPHONE, 0);
        releaseAudioFocus();
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        unwatchHeadset();
        unwatchPhoneCallState();
        mAudioStarted = false;
        CRLog.i("%s stopAudioMgr mSavedAudioMode:%d", TAG, mSavedAudioMode);
    }

    /**
     * Reports the route actually in use, not the stored preference, so it is false while a headset
     * has taken over.
     */
    public boolean getSpeakerphoneOn() {
        return mSpeakType == SPEAKER_TYPE.SPEAKER_OUT;
    }

    /**
     * Stores the preference, then re-routes with notifyType 1, which notifies only if the route
     * changes. When on is false and a headset is connected, the route goes to the headset. Before
     * startAudioMgr, only the preference is kept.
     */
    public void setSpeakerphoneOn(boolean on) {
        mSpeakerOut = on;
        setSpeakerOut(on, 1);
    }

    private boolean mHasWiredHeadset = false;
    private boolean mHasBTHeadset = false;
    /**
     * elapsedRealtime of the last Bluetooth headset connection. openBTSCO waits until 1000 ms have
     * passed since this time before it starts SCO.
     */
    private long mBTHeadsetConnectTime = 0;

    /**
     * Turns headset, adapter and SCO broadcasts into headsetStateChanged or onBTSCOStateChanged
     * calls. Each call passes the full pair of headset flags, and the unchanged flag keeps its
     * current value. Any exception raised in a branch is dropped.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {// 耳机插拔
                    // Without this check, the default of 0 would be read as an unplug.
                    if (!intent.hasExtra("state"))// 没有state参数
                        return;
                    final int state = intent.getIntExtra("state", 0);
                    if (state == 1) {
                        headsetStateChanged(true, mHasBTHeadset);
                    } else if (state == 0) {
                        headsetStateChanged(false, mHasBTHeadset);
                    }
                } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {// 蓝牙连接
                    if (!intent.hasExtra(BluetoothHeadset.EXTRA_STATE))
                        return;
                    final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        // The time is stamped before headsetStateChanged, so an openBTSCO reached
                        // through it sees the new connection and defers.
                        mBTHeadsetConnectTime = SystemClock.elapsedRealtime();
                        headsetStateChanged(mHasWiredHeadset, true);
                    } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                        headsetStateChanged(mHasWiredHeadset, false);
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    if (!intent.hasExtra(BluetoothAdapter.EXTRA_STATE))
                        return;
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    CRLog.d("CRAudioHelper:BluetoothAdapter state:" + state);
                    // The adapter turning off counts as a Bluetooth disconnect. Turning on does
                    // not mark a headset connected; that waits for a connection-state broadcast.
                    if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                        headsetStateChanged(mHasWiredHeadset, false);
                    }
                } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                    try {
                        final int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        // If the extras are missing, -1 is used. onBTSCOStateChanged handles -1
                        // like a disconnect.
                        final int scoPreviousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
                                -1);
                        onBTSCOStateChanged(scoState, scoPreviousState);
                    } catch (Exception ex) {
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    CRLog.d("CRAudioHelper AudioManager ACTION_ACL_DISCONNECTED");
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    CRLog.d("CRAudioHelper AudioManager ACTION_ACL_CONNECTED");
                }
            } catch (Exception e) {
            }
        }
    }

    private HeadsetReceiver mHeadsetReceiver = null;

    /**
     * Takes the complete new pair of headset flags and does nothing if neither changed. When a
     * headset is added, the route goes to it, and Bluetooth wins over wired. When the headset in
     * use is removed, the route falls back to the earpiece, or to the loudspeaker if the user
     * prefers it. Example: route wired, cable pulled, mSpeakerOut false: setSpeakerOut(false, 1)
     * picks SPEAKER_HEADPHONE and notifies.
     */
    private void headsetStateChanged(boolean hasWiredHeadset, boolean hasBTHeadset) {
        if (mHasBTHeadset == hasBTHeadset && mHasWiredHeadset == hasWiredHeadset)
            return;
        if (mHasBTHeadset != hasBTHeadset)
            CRLog.d("%s BluetoothHeadset %s", TAG, hasBTHeadset ? "connected" : "disconnect");
        if (mHasWiredHeadset != hasWiredHeadset)
            CRLog.d("%s WiredHeadset %s", TAG, hasWiredHeadset ? "connected" : "disconnect");
        // While the loudspeaker is in use, removing either headset leaves the route alone. Adding
        // one still switches to it.
        boolean skip = false;// 外放时，拔出耳机不强制切换
        if (mSpeakType == SPEAKER_TYPE.SPEAKER_OUT) {
            if (mHasBTHeadset && !hasBTHeadset) {
                skip = true;
            }
            if (mHasWiredHeadset && !hasWiredHeadset) {
                skip = true;
            }
        }
        mHasWiredHeadset = hasWiredHeadset;
        mHasBTHeadset = hasBTHeadset;
        // The flags are stored before this check, so they stay current even when the route is not
        // touched.
        if (skip || !mAudioStarted)
            return;
        setSpeakerOut(false, 1);
    }

    @SuppressLint("MissingPermission")
    private void watchHeadset() {
        if (mHeadsetReceiver != null)
            return;
        try {
            mHeadsetReceiver = new HeadsetReceiver();
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            mContext.registerReceiver(mHeadsetReceiver, intentFilter);
        } catch (Exception e) {
        }
        try {
            mHasWiredHeadset = mAudioManager.isWiredHeadsetOn();
        } catch (Exception e) {
        }
        try {
            BluetoothAdapter adapter = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = bm.getAdapter();
            }
            if (adapter == null) {
                mHasBTHeadset = false;
            } else if (adapter.isEnabled()) {
                int headset = adapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
                mHasBTHeadset = (headset == BluetoothHeadset.STATE_CONNECTED);
            }
        } catch (Exception e) {
        }
        // A headset already connected at start is stamped as just connected, so the first SCO
        // attempt still waits 1000 ms.
        if (mHasBTHeadset)
            mBTHeadsetConnectTime = SystemClock.elapsedRealtime();
        CRLog.d("CRAudioHelper watchHeadset hasWiredHeadset:" + mHasWiredHeadset + " hasBTHeadset:" + mHasBTHeadset);
    }

    /**
     * Clears the flags and the connect time, so the next watchHeadset starts from a new read.
     */
    private void unwatchHeadset() {
        try {
            mContext.unregisterReceiver(mHeadsetReceiver);
        } catch (Exception e) {
        }
        mHeadsetReceiver = null;
        mHasWiredHeadset = false;
        mBTHeadsetConnectTime = 0;
        mHasBTHeadset = false;
    }

    /**
     * When false, a connected Bluetooth headset is still tracked but is never chosen as a route.
     * The change takes effect at the next routing call.
     */
    private boolean mEnableBTHeadset = true;

    public void setEnableBTHeadset(boolean enableBTHeadset) {
        mEnableBTHeadset = enableBTHeadset;
    }

    /**
     * Picks the target route. speakerOut true gives the loudspeaker. Otherwise a Bluetooth headset
     * (if enabled) wins over a wired one, which wins over the earpiece. The earpiece becomes the
     * loudspeaker when mSpeakerOut is set. notifyType 0 never notifies, 1 notifies on change, 2
     * always notifies. Example: wired and Bluetooth both connected, Bluetooth disabled, false →
     * SPEAKER_HEADSET_WIRED.
     */
    boolean setSpeakerOut(boolean speakerOut, int notifyType) {
        if (!mAudioStarted)
            return true;
        SPEAKER_TYPE speakerType = speakerOut ? SPEAKER_TYPE.SPEAKER_OUT : SPEAKER_TYPE.SPEAKER_HEADPHONE;
        if (!speakerOut) {
            if (mHasWiredHeadset)
                speakerType = SPEAKER_TYPE.SPEAKER_HEADSET_WIRED;
            if (mEnableBTHeadset && mHasBTHeadset)
                speakerType = SPEAKER_TYPE.SPEAKER_HEADSET_BT;
        }
        if (speakerType == SPEAKER_TYPE.SPEAKER_HEADPHONE && mSpeakerOut)
            speakerType = SPEAKER_TYPE.SPEAKER_OUT;
        return setSpeakerType(speakerType, notifyType);
    }

    boolean getSpeakerOut() {
        return mSpeakType == SPEAKER_TYPE.SPEAKER_OUT;
    }

    private SPEAKER_TYPE mSpeakType = SPEAKER_TYPE.SPEAKER_HEADPHONE;

    protected boolean mSpeakerOut = false;

    /**
     * Delays in milliseconds for the SCO Handler: settle time after a headset connects, retry
     * period after an attempt, and wait while SCO reports connecting.
     */
    private static final int OPEN_BTSCO_INVAL_CONNECTED = 1000;
    private static final int OPEN_BTSCO_TIMEOUT = 2000;
    private static final int CONNECT_BTSCO_TIMEOUT = 5000;

    @SuppressWarnings("deprecation")
    boolean setSpeakerType(SPEAKER_TYPE speakType, int notifyType) {
        long curTime = SystemClock.elapsedRealtime();
        boolean changed = mSpeakType != speakType;
        SPEAKER_TYPE oldType = mSpeakType;
        mSpeakType = speakType;
        try {
            // only config audio when got focus
            if (mAudioFocusState == AudioManager.AUDIOFOCUS_GAIN) {
                boolean speakerOut = (speakType == SPEAKER_TYPE.SPEAKER_OUT);
                if (speakType == SPEAKER_TYPE.SPEAKER_HEADSET_BT) {
                    openBTSCO();
                } else {
                    closeBTSCO();
                    if (speakerOut)
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    else
                        mAudioManager.setMode(AUDIO_MANAGER_MODE);
                    mAudioManager.setSpeakerphoneOn(speakerOut);
                }
            }
        } catch (Exception ex) {
            CRLog.w("CRAudioHelper setSpeakerType ex:" + ex.getMessage());
        }
        // Example: earpiece to earpiece with notifyType 1 gives changed false, so no callback. The
        // same call with notifyType 2 still notifies.
        boolean needNotify = (notifyType == 2 || (notifyType == 1 && changed));
        if (changed || needNotify) {
            CRLog.d("CRAudioHelper" + " setSpeakerType:" + speakType + " oldType:" + oldType
                    + " mSpeakerOut:" + mSpeakerOut + " mHasWiredHeadset:" + mHasWiredHeadset + " mHasBTHeadset:"
                    + mHasBTHeadset + " mEnableBTHeadset:" + mEnableBTHeadset + " needNotify:" + needNotify
                    + " notifyType:" + notifyType + " mAudioFocusState:" + mAudioFocusState + " audioMode:" + mAudioManager.getMode() + " interValTime:" + (SystemClock.elapsedRealtime() - curTime));
        }

        if (needNotify && mSpeakerCallback != null) {
            mSpeakerCallback.notifySpeakerChanged(speakType.ordinal() + 1);
        }
        return true;
    }

    /**
     * mOpeningBTSCO is true from the first startBluetoothSco until SCO connects or the route
     * leaves Bluetooth. The count holds the attempts in the current sequence.
     */
    private boolean mOpeningBTSCO = false;
    private int mOpenBTSCOCount = 0;
    /**
     * A single Runnable instance, so each removeCallbacks before postDelayed leaves at most one
     * pending retry.
     */
    private Runnable mOPenBTSCO = new Runnable() {
        @Override
        public void run() {
            openBTSCO();
        }
    };

    /**
     * Needs focus. Within 1000 ms of a headset connection it reschedules itself for the rest of
     * that time: connected 300 ms ago → retry in 700 ms. Every attempt is followed by a retry 2000
     * ms later. The SCO broadcast cancels that retry on connect.
     */
    private void openBTSCO() {
        if (mAudioFocusState != AudioManager.AUDIOFOCUS_GAIN)
            return;
        int sinceBTHeadsetConnect = (int) (SystemClock.elapsedRealtime() - mBTHeadsetConnectTime);
        if (sinceBTHeadsetConnect >= 0 && sinceBTHeadsetConnect < OPEN_BTSCO_INVAL_CONNECTED) {
            mMainHandler.removeCallbacks(mOPenBTSCO);
            mMainHandler.postDelayed(mOPenBTSCO, OPEN_BTSCO_INVAL_CONNECTED - sinceBTHeadsetConnect);
            return;
        }
        // Checked after any delay, so a route that left Bluetooth in the meantime ends the retry
        // loop.
        if (mSpeakType != SPEAKER_TYPE.SPEAKER_HEADSET_BT) {
            mOpeningBTSCO = false;
            mMainHandler.removeCallbacks(mOPenBTSCO);
            return;
        }
        try {
            CRLog.d("%s openBTSCO sinceBTHeadsetConnect:%d isBluetoothScoOn:%d AudioMode:%d", TAG,
                    sinceBTHeadsetConnect, (mAudioManager.isBluetoothScoOn() ? 1 : 0), mAudioManager.getMode());
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setMode(AUDIO_MANAGER_MODE);
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
            // The count restarts only at the first attempt of a new sequence. Retries add to it.
            if (!mOpeningBTSCO)
                mOpenBTSCOCount = 0;
            mOpenBTSCOCount++;
            mOpeningBTSCO = true;
        } catch (Exception ex) {
            CRLog.d("CRAudioHelper openBTSCO ex:" + ex.getMessage());
        }
        // Scheduled even when an exception was thrown, so a failed attempt is retried.
        mMainHandler.removeCallbacks(mOPenBTSCO);
        mMainHandler.postDelayed(mOPenBTSCO, OPEN_BTSCO_TIMEOUT);
    }

    /**
     * Runs for every non-Bluetooth route set while focus is held. Removing the pending Runnable
     * stops a queued retry from reopening SCO later.
     */
    private void closeBTSCO() {
        try {
            CRLog.d("%s closeBTSCO isBluetoothScoOn:%d AudioMode:%d", TAG, (mAudioManager.isBluetoothScoOn() ? 1 : 0), mAudioManager.getMode());
            mAudioManager.setMode(AUDIO_MANAGER_MODE);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
        } catch (Exception ex) {
            CRLog.d("CRAudioHelper:closeBTSCO ex:" + ex.getMessage());
        }
        if (mSpeakType != SPEAKER_TYPE.SPEAKER_HEADSET_BT) {
            mOpeningBTSCO = false;
            mOpenBTSCOCount = 0;
        }
        mMainHandler.removeCallbacks(mOPenBTSCO);
    }

    /**
     * Acts only while a Bluetooth open sequence is running. On connected, the retry is cancelled
     * and mode, speakerphone and SCO are set again. On connecting, the retry moves out to 5000 ms.
     * Any other state is a failure: after one attempt it retries at once, later failures wait 2000
     * ms. Example: first attempt disconnects → count 1 → immediate openBTSCO → count 2, and the
     * next failure waits.
     */
    private void onBTSCOStateChanged(final int newState, final int scoPreviousState) {
        if (mSpeakType != SPEAKER_TYPE.SPEAKER_HEADSET_BT || !mAudioStarted || !mOpeningBTSCO)
            return;
        if (newState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            CRLog.d("%s BTSCO Connected mSpeakType:%s", TAG, mSpeakType);
            mMainHandler.removeCallbacks(mOPenBTSCO);
            mOpeningBTSCO = false;
            try {
                mAudioManager.setMode(AUDIO_MANAGER_MODE);
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.setBluetoothScoOn(true);
            } catch (Exception ex) {
                CRLog.w("CRAudioHelper setBluetoothScoOn ex: " + ex.getMessage());
            }
        } else if (newState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
            CRLog.d("%s BTSCO Connecting mSpeakType:%s", TAG, mSpeakType);
            mMainHandler.removeCallbacks(mOPenBTSCO);
            mMainHandler.postDelayed(mOPenBTSCO, CONNECT_BTSCO_TIMEOUT);
        } else {// disconnected or error
            CRLog.d("%s BTSCO State Changed newState:%d mSpeakType:%s", TAG, newState, mSpeakType);
            mMainHandler.removeCallbacks(mOPenBTSCO);
            if (mOpenBTSCOCount > 1) {
                mMainHandler.postDelayed(mOPenBTSCO, OPEN_BTSCO_TIMEOUT);
            } else {
                openBTSCO();
            }
        }
    }

    /** call state */
    private PhoneCallStateListener mPhoneCallStateListener = null;
    /**
     * Any state other than idle blocks requestAudioFocus, so focus is not taken during a ringing
     * or active call.
     */
    private int mPhoneCallState = TelephonyManager.CALL_STATE_IDLE;

    private void watchPhoneCallState() {
        if (mPhoneCallStateListener != null)
            return;
        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneCallStateListener = new PhoneCallStateListener();
        tm.listen(mPhoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unwatchPhoneCallState() {
        if (mPhoneCallStateListener == null)
            return;
        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneCallStateListener, PhoneStateListener.LISTEN_NONE);
        mPhoneCallStateListener = null;
    }

    /**
     * At idle it asks for focus again, which unmutes and reapplies the route. At off-hook it marks
     * the route for reset and mutes playback and recording. Ringing is only recorded, but that
     * record is enough to block focus requests.
     */
    private class PhoneCallStateListener extends PhoneStateListener {
        public PhoneCallStateListener() {
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            mPhoneCallState = state;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    CRLog.d("CRAudioHelper onCallStateChanged idle, mAppForground:" + mAppForground
                            + " mAudioStarted:" + mAudioStarted);
                    requestAudioFocus();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CRLog.d("CRAudioHelper onCallStateChanged:" + state + " incomingNumber:" + incomingNumber);
                    if (mAudioStarted)
                        mAudioNeedReset = true;
                    setAudioMute(true);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                default:
                    CRLog.d("CRAudioHelper onCallStateChanged:" + state + " incomingNumber:" + incomingNumber);
                    break;
            }
        }
    }

    private boolean mAudioMute = false;

    /**
     * Does nothing if the value is unchanged. Otherwise it applies the same flag to
     * WebRtcAudioTrack's speaker mute and WebRtcAudioRecord's microphone mute. Muting happens on
     * off-hook, and unmuting happens in requestAudioFocus.
     */
    private void setAudioMute(boolean mute) {
        if (mAudioMute == mute)
            return;
        mAudioMute = mute;
        WebRtcAudioTrack.setSpeakerMute(mAudioMute);
        WebRtcAudioRecord.setMicrophoneMute(mAudioMute);
    }

    /** forground */
    private boolean mAppForground = true;

    /**
     * When focus is already held, the request made here only runs resetSpeaker and unmutes.
     */
    public void appEnterForground() {
        mAppForground = true;
        if (mAudioStarted)
            requestAudioFocus();
    }

    /**
     * Only blocks later focus requests. Focus already held is not released.
     */
    public void appEnterBackground() {
        mAppForground = false;
    }

    /** audio focus */
    private int mAudioFocusState = -1;
    private AudioFocusRequest mFocusRequest = null;
    private AudioManager.OnAudioFocusChangeListener mAFChangeListener = null;

    /**
     * On a transient loss it marks the route for reset. On gain it reapplies the route through
     * resetSpeaker. On a full loss it abandons focus and clears the listener, so the next
     * requestAudioFocus asks again. Any other value is just stored, and routing is skipped while
     * it is not GAIN.
     */
    private class CRAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            CRLog.d("CRAudioHelper onAudioFocusChange focusChange:" + focusChange);
            mAudioFocusState = focusChange;
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {// 暂时失去焦点
                // 只有在麦克风或扬声器有打开时,才执行操作
                if (mAudioStarted)
                    mAudioNeedReset = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {// 获取焦点
                resetSpeaker();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                releaseAudioFocus();
            }
        }
    }

    /**
     * Requires foreground, started and no call. An existing listener means focus is treated as
     * held, so it only resets and unmutes. Otherwise it requests exclusive transient focus, with
     * voice-communication attributes on API 26 and later, or the voice-call stream before that.
     * Any result other than FAILED goes to requestAudioFocusSuccess. On failure the listener is
     * cleared so the next call tries again.
     */
    public void requestAudioFocus() {
        if (!mAppForground || !mAudioStarted)
            return;
        if (mPhoneCallState != TelephonyManager.CALL_STATE_IDLE)
            return;
        if (mAFChangeListener != null) {
            resetSpeaker();
            setAudioMute(false);
            return;
        }
        setAudioMute(false);
        CRLog.d("CRAudioHelper request audioFocus");
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        try {
            mAudioManager.setMode(AUDIO_MANAGER_MODE);
            mAFChangeListener = new CRAudioFocusChangeListener();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(audioAttributes)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(mAFChangeListener)
                        .build();
                result = mAudioManager.requestAudioFocus(mFocusRequest);
            } else {
                result = mAudioManager.requestAudioFocus(mAFChangeListener, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
            }
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                CRLog.d("CRAudioHelper:requestAudioFocus fail");
                mAFChangeListener = null;
            } else {
                requestAudioFocusSuccess();
            }
        } catch (Exception ex) {
            CRLog.w("CRAudioHelper requestAudioFocus ex:" + ex.getMessage());
        }
    }

    /**
     * Marks focus as held, then routes: loudspeaker if no usable headset is present, otherwise the
     * headset, always with a notification. Example: only a Bluetooth headset, but disabled →
     * setSpeakerOut(true, 2) → SPEAKER_OUT.
     */
    private void requestAudioFocusSuccess() {
        CRLog.w("CRAudioHelper request audioFocus success");
        mAudioFocusState = AudioManager.AUDIOFOCUS_GAIN;
        setSpeakerOut(!(mHasWiredHeadset || (mEnableBTHeadset && mHasBTHeadset)), 2);
    }

    /**
     * Forces AudioManager to apply the route again. It first switches to the opposite route
     * silently (notifyType 0), then back with a notification (2). The flag is cleared only after
     * this runs, so a reset skipped for lack of focus is retried at the next gain.
     */
    private void resetSpeaker() {
        if (!mAudioNeedReset)
            return;
        if (!mAudioStarted || mAudioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
            return;// 已经停止或没有焦点
        }

        CRLog.w("CRAudioHelper resetSpeaker");
        boolean speakerOut = getSpeakerOut();
        setSpeakerOut(!speakerOut, 0);
        setSpeakerOut(speakerOut, 2);
        mAudioNeedReset = false;
    }

    /**
     * Does nothing without a listener. The fields are cleared even if abandoning throws, so
     * afterwards the state is always "no focus". The result is only logged.
     */
    public void releaseAudioFocus() {
        if (mAFChangeListener == null)
            return;
        CRLog.d("CRAudioHelper releaseAudioFocus");
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        try {
            mAudioManager.setMode(AUDIO_MANAGER_MODE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = mAudioManager.abandonAudioFocusRequest(mFocusRequest);
            } else {
                result = mAudioManager.abandonAudioFocus(mAFChangeListener);
            }
        } catch (Exception ex) {
            CRLog.d("CRAudioHelper releaseAudioFocus Exception:" + ex.getMessage());
        }
        mFocusRequest = null;
        mAFChangeListener = null;
        mAudioFocusState = -1;
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            CRLog.d("CRAudioHelper releaseAudioFocus fail");
        }
    }
}
