/*
 * Drives the CRAudioHelper singleton under Robolectric and checks its effects on the shadowed
 * AudioManager, receivers and telephony listener. Each test first sends broadcasts, call states or
 * focus changes, then idles the main looper. The route values the helper reports are collected in
 * order in mRoutes. In these tests 2 goes with speakerphone on, 3 with a wired headset, 4 with
 * Bluetooth, and 1 follows an unplug with speakerphone off. Because the helper is one shared
 * instance, setUp puts back every setting a test may change, and tearDown stops it.
 */
package org.zenvavio.clearvoice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class CRAudioHelperTest {
    /**
     * Every value the helper passes to its speaker callback, in order, so tests can tell a
     * repeated notification from none.
     */
    private final List<Integer> mRoutes = new ArrayList<>();
    private Application mApp;
    private AudioManager mAudioManager;
    private CRAudioHelper mHelper;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAudioManager = mApp.getSystemService(AudioManager.class);
        // The mode is static and modeAppliesToLaterRouting sets MODE_IN_CALL, so it is reset here
        // before each test.
        CRAudioHelper.setAudioManagetMode(AudioManager.MODE_IN_COMMUNICATION);
        mHelper = CRAudioHelper.getInstance();
        mHelper.init(mApp);
        mHelper.setSpeakerCallback(mRoutes::add);
        mHelper.setSpeakerphoneOn(false);
        // Re-enabled because bluetoothBeatsWiredUntilAdapterOffOrDisabled turns Bluetooth headsets
        // off on the shared instance.
        mHelper.setEnableBTHeadset(true);
        // backgroundStopsFocusRequestsUntilForeground leaves the helper in the background, where
        // start makes no focus request.
        mHelper.appEnterForground();
    }

    @After
    public void tearDown() {
        // Stopping releases focus and unregisters, so no receiver or listener from one test reacts
        // in the next.
        mHelper.stopAudioMgr();
    }

    // start
    @Test
    public void startRequestsVoiceFocusAndRoutesToSpeaker() {
        mHelper.startAudioMgr();

        ShadowAudioManager.AudioFocusRequest request = shadowOf(mAudioManager).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, request.durationHint);
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
                request.audioFocusRequest.getAudioAttributes().getUsage());
        // With no headset, start reports route 2 and turns speakerphone on, even though setUp set
        // the preference off.
        assertEquals(List.of(2), mRoutes);
        assertTrue(mAudioManager.isSpeakerphoneOn());
        assertTrue(shadowOf(mApp).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        assertNotNull(shadowOf(mApp.getSystemService(TelephonyManager.class)).getListener());

        // A second start is ignored: the focus request is the same object and no route is added.
        mHelper.startAudioMgr();
        assertSame(request, shadowOf(mAudioManager).getLastAudioFocusRequest());
        assertEquals(List.of(2), mRoutes);
    }

    @Test
    public void startWithWiredHeadsetRoutesToItInCommunicationMode() {
        // Set before start, so the very first route chosen is the wired headset, in the mode setUp
        // gave.
        mAudioManager.setWiredHeadsetOn(true);
        mHelper.startAudioMgr();

        assertEquals(List.of(3), mRoutes);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());
        assertFalse(mAudioManager.isSpeakerphoneOn());
    }

    @Test
    public void startWithBluetoothHeadsetOpensScoOneSecondAfterConnect() {
        BluetoothAdapter adapter = mApp.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // An enabled adapter with the HEADSET profile connected is what makes start pick route 4.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        mHelper.startAudioMgr();

        assertEquals(List.of(4), mRoutes);
        // SCO is started by a message delayed exactly 1000 ms, so it is still off at 999 and on at
        // 1000.
        idleFor(999);
        assertFalse(mAudioManager.isBluetoothScoOn());
        idleFor(1);
        assertTrue(mAudioManager.isBluetoothScoOn());
    }

    // stop
    @Test
    public void stopRoutesToEarpieceReleasesFocusAndUnregisters() {
        mHelper.startAudioMgr();
        ShadowAudioManager.AudioFocusRequest request = shadowOf(mAudioManager).getLastAudioFocusRequest();
        mHelper.stopAudioMgr();

        assertFalse(mAudioManager.isSpeakerphoneOn());
        assertFalse(mAudioManager.isBluetoothScoOn());
        // The request abandoned on stop is the same AudioFocusRequest that start made.
        assertSame(request.audioFocusRequest, shadowOf(mAudioManager).getLastAbandonedAudioFocusRequest());
        assertEquals(AudioManager.MODE_NORMAL, mAudioManager.getMode());
        assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        // After stop, neither a plug nor an off-hook call reaches the helper: no route is added
        // and the speaker stays unmuted.
        plug(1);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(List.of(2), mRoutes);
        assertFalse(WebRtcAudioTrack.mSpeakerMute);

        // A second stop while the mode is MODE_IN_CALL leaves that mode in place.
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        mHelper.stopAudioMgr();
        assertEquals(AudioManager.MODE_IN_CALL, mAudioManager.getMode());
    }

    // speakerphone
    @Test
    public void speakerphoneOffPrefersHeadsetAndOnIsKeptAsPreference() {
        mHelper.startAudioMgr();
        plug(1);
        mHelper.setSpeakerphoneOn(true);
        assertTrue(mHelper.getSpeakerphoneOn());
        assertTrue(mAudioManager.isSpeakerphoneOn());
        mHelper.setSpeakerphoneOn(false);
        assertFalse(mHelper.getSpeakerphoneOn());
        assertFalse(mAudioManager.isSpeakerphoneOn());
        plug(0);

        mHelper.setSpeakerphoneOn(true);
        plug(1);
        plug(0);
        // Trace: start 2, plug 3, speakerphone on 2, off 3, unplug 1 (earpiece, since the
        // preference is off), on 2, plug 3 (a headset beats the preference), unplug 2 (the
        // preference brings the speaker back, not 1).
        assertEquals(List.of(2, 3, 2, 3, 1, 2, 3, 2), mRoutes);
    }

    // route callback
    @Test
    public void callbackIsNotifiedOnlyOnAChange() {
        mHelper.startAudioMgr();
        mHelper.setSpeakerphoneOn(true);
        plug(1);
        plug(1);
        // Speakerphone on is already route 2 and the second plug is already route 3, so neither
        // adds an entry.
        assertEquals(List.of(2, 3), mRoutes);
    }

    // wired headset
    @Test
    public void plugWithoutStateIsIgnoredAndUnplugOnSpeakerKeepsSpeaker() {
        mHelper.startAudioMgr();
        plug(1);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());
        // A plug intent without the "state" extra changes nothing.
        send(new Intent(Intent.ACTION_HEADSET_PLUG));
        mHelper.setSpeakerphoneOn(true);
        plug(0);
        // The unplug adds nothing because speakerphone was chosen while plugged, so the route
        // stays 2.
        assertEquals(List.of(2, 3, 2), mRoutes);
        assertTrue(mAudioManager.isSpeakerphoneOn());
    }

    // Bluetooth headset
    @Test
    public void bluetoothScoRetriesUntilConnected() {
        mHelper.startAudioMgr();
        bluetoothHeadset(BluetoothHeadset.STATE_CONNECTED);
        // The connect broadcast switches the route to 4 at once, while SCO follows after the
        // delay.
        assertEquals(List.of(2, 4), mRoutes);
        idleFor(1000);
        assertTrue(mAudioManager.isBluetoothScoOn());
        assertFalse(mAudioManager.isSpeakerphoneOn());

        // Turning SCO off on the shadow stands for a failed start: while no connected SCO state
        // arrives, the helper starts it again within 2000 ms.
        mAudioManager.setBluetoothScoOn(false);
        idleFor(2000);
        assertTrue(mAudioManager.isBluetoothScoOn());

        // Once SCO reports connected the retries end, so SCO is still off 10000 ms later.
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        mAudioManager.setBluetoothScoOn(false);
        idleFor(10000);
        assertFalse(mAudioManager.isBluetoothScoOn());
    }

    @Test
    public void scoConnectingWaitsAndDisconnectRetries() {
        mHelper.startAudioMgr();
        bluetoothHeadset(BluetoothHeadset.STATE_CONNECTED);
        idleFor(1000);

        mAudioManager.setBluetoothScoOn(false);
        // A disconnected SCO state retries at once, inside the idle that send runs.
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertTrue(mAudioManager.isBluetoothScoOn());

        mAudioManager.setBluetoothScoOn(false);
        // A connecting SCO state waits 5000 ms before the next attempt.
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTING);
        idleFor(4999);
        assertFalse(mAudioManager.isBluetoothScoOn());
        idleFor(1);
        assertTrue(mAudioManager.isBluetoothScoOn());
    }

    @Test
    public void bluetoothBeatsWiredUntilAdapterOffOrDisabled() {
        mHelper.startAudioMgr();
        plug(1);
        bluetoothHeadset(BluetoothHeadset.STATE_CONNECTED);
        // The adapter turning off drops SCO and the route goes back to the wired headset, the
        // final 3 in the list.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(mAudioManager.isBluetoothScoOn());

        // With Bluetooth headsets disabled a new connect is ignored, so no 4 follows.
        mHelper.setEnableBTHeadset(false);
        bluetoothHeadset(BluetoothHeadset.STATE_CONNECTED);
        assertEquals(List.of(2, 3, 4, 3), mRoutes);
    }

    // phone call
    @Test
    public void offHookMutesAndIdleUnmutesAndReappliesRoute() {
        mHelper.startAudioMgr();
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(WebRtcAudioTrack.mSpeakerMute);
        assertTrue(WebRtcAudioRecord.mMicrophoneMute);

        // The speakerphone is cleared behind the helper's back to show that the end of the call
        // sets the route again rather than trusting the old state.
        mAudioManager.setSpeakerphoneOn(false);
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(WebRtcAudioTrack.mSpeakerMute);
        assertFalse(WebRtcAudioRecord.mMicrophoneMute);
        assertTrue(mAudioManager.isSpeakerphoneOn());
        // The end of the call reports route 2 a second time, even though the route is the same.
        assertEquals(List.of(2, 2), mRoutes);
    }

    // foreground and background
    @Test
    public void backgroundStopsFocusRequestsUntilForeground() {
        mHelper.appEnterBackground();
        mHelper.startAudioMgr();
        // In the background start makes no focus request and reports no route.
        assertNull(shadowOf(mAudioManager).getLastAudioFocusRequest());

        mHelper.appEnterForground();
        assertNotNull(shadowOf(mAudioManager).getLastAudioFocusRequest());
        // Entering the foreground makes the postponed request and routes as start would have.
        assertEquals(List.of(2), mRoutes);
    }

    // audio focus
    @Test
    public void transientFocusLossReappliesRouteOnGain() {
        mHelper.startAudioMgr();
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(mAudioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Cleared during the loss to show that regaining focus routes again and reports 2 once
        // more.
        mAudioManager.setSpeakerphoneOn(false);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        assertTrue(mAudioManager.isSpeakerphoneOn());
        assertEquals(List.of(2, 2), mRoutes);
    }

    @Test
    public void refusedFocusIsRequestedAgain() {
        shadowOf(mAudioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        mHelper.startAudioMgr();
        ShadowAudioManager.AudioFocusRequest refused = shadowOf(mAudioManager).getLastAudioFocusRequest();
        // Refused focus means no routing at all, so nothing is reported.
        assertEquals(List.of(), mRoutes);

        shadowOf(mAudioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        mHelper.requestAudioFocus();
        // The retry is a new request, and routing follows once it is granted.
        assertNotSame(refused, shadowOf(mAudioManager).getLastAudioFocusRequest());
        assertEquals(List.of(2), mRoutes);
    }

    @Test
    public void permanentFocusLossReleasesFocusUntilRequestedAgain() {
        mHelper.startAudioMgr();
        ShadowAudioManager.AudioFocusRequest request = shadowOf(mAudioManager).getLastAudioFocusRequest();
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss abandons the same request that was granted.
        assertSame(request.audioFocusRequest, shadowOf(mAudioManager).getLastAbandonedAudioFocusRequest());

        mHelper.requestAudioFocus();
        assertNotSame(request, shadowOf(mAudioManager).getLastAudioFocusRequest());
        // Requesting again after the loss routes again, so 2 is reported twice.
        assertEquals(List.of(2, 2), mRoutes);
    }

    // mode
    @Test
    public void modeAppliesToLaterRouting() {
        mHelper.startAudioMgr();
        CRAudioHelper.setAudioManagetMode(AudioManager.MODE_IN_CALL);
        // A new mode does not touch the current one; with the speaker route the mode here is
        // MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, mAudioManager.getMode());
        plug(1);
        // The next routing, caused by the plug, applies the new mode.
        assertEquals(AudioManager.MODE_IN_CALL, mAudioManager.getMode());
    }

    private void plug(int state) {
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private void bluetoothHeadset(int state) {
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, state));
    }

    private void sco(int state) {
        send(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    }

    private void send(Intent intent) {
        mApp.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so it is idled to deliver the intent before
        // the test checks anything.
        shadowOf(getMainLooper()).idle();
    }

    private void callState(int state) {
        // The shadow TelephonyManager tells the registered listener of the new call state, and
        // idling runs whatever the helper posts from it.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(state);
        shadowOf(getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        // Moves Robolectric's clock forward, so messages delayed up to that time run and later
        // ones stay queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
