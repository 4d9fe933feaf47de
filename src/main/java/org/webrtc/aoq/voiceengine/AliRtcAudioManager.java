/*
 * Keeps headset, Bluetooth and SCO state in fields guarded by the instance lock, and recomputes
 * the route in updateAudioRoute whenever a broadcast or a setter changes that state. A session
 * runs startMonitor, which saves the prior mode and speakerphone state and registers the broadcast
 * receiver. stopMonitor then unregisters it, and restoreState ends SCO and writes the saved state
 * back. Audio focus is requested and abandoned separately, and its listener turns focus loss and
 * regain into interruption events.
 */
package org.webrtc.aoq.voiceengine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;

/**
 * Audio routing, audio focus and device events through Android's AudioManager. Routes go, in
 * this order, to a Bluetooth headset whose SCO link is up, a wired headset, the selected device,
 * the default device. Route changes, focus changes, interruptions and volume changes are
 * reported to the IAudioDeviceEventListener.
 */
public class AliRtcAudioManager {
    private static final String TAG = "AliRtcAudioManager";
    // Hidden in AudioManager, sent by the system on every stream volume change.
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * Callbacks run on the thread that raised the event: the focus callback's thread, the
     * receiver's thread for broadcasts, or the caller's thread for route changes from the setters.
     */
    public interface IAudioDeviceEventListener {
        void onAudioFocusChanged(int audioFocusChanged);

        /**
         * True when focus is lost, permanently or transiently, while not yet interrupted; false
         * when full focus comes back after an interruption.
         */
        void onAudioInterrupted(boolean InterruptionBegin);

        void onAudioRouteChanged(int deviceType);

        void onAudioVolumeChanged(int mediaVolume, int voiceVolume);
    }

    /**
     * The route values the native side takes: the engine's AoqAudioDeviceRouteType.
     */
    public enum AudioDevice {
        WIRED_HEADSET(1),
        EARPIECE(2),
        SPEAKER_PHONE(4),
        BLUETOOTH(6);

        /**
         * The listener gets this number, not the ordinal, so the values 1, 2, 4 and 6 must match
         * what the native side expects.
         */
        private final int value;

        AudioDevice(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Context context;
    private final AudioManager audioManager;
    private final boolean delayStartBluetooth;
    /**
     * Each use copies it into a local first, so a concurrent change to null between the check and
     * the call cannot throw.
     */
    private volatile IAudioDeviceEventListener listener;

    /**
     * Used only when there is no Bluetooth route, no wired headset and no selectedDevice.
     */
    private AudioDevice defaultDevice = AudioDevice.EARPIECE;
    private AudioDevice selectedDevice;
    /**
     * The last route reported; null makes the next updateAudioRoute report whatever it picks, and
     * stopMonitor resets it to null.
     */
    private AudioDevice currentDevice;
    private boolean wiredHeadset;
    private boolean bluetoothHeadset;
    /**
     * Wanted is the request, started is whether startBluetoothSco was issued, and connected
     * follows the SCO broadcast; the Bluetooth route needs started and connected both.
     */
    private boolean bluetoothScoWanted;
    private boolean bluetoothScoStarted;
    private boolean bluetoothScoConnected;
    private boolean monitoring;
    // A system call that came in before this manager holds the audio until focus comes back.
    private boolean interrupted;
    /**
     * -1 means no mode has been set, so startMonitor leaves the current mode alone.
     */
    private int targetAudioMode = -1;
    /**
     * Saving happens once until restoreState: a second startMonitor after stopMonitor keeps the
     * first saved values rather than the mode this manager set.
     */
    private boolean stateSaved;
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;

    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            AlivcLog.i(TAG, "[audio]::onAudioFocusChange " + focusChange);
            IAudioDeviceEventListener l = listener;
            if (l != null) {
                l.onAudioFocusChanged(focusChange);
            }
            // Example: LOSS_TRANSIENT while not interrupted sets interrupted and sends
            // onAudioInterrupted(true), and a later GAIN sends false. A repeated loss sends
            // nothing, and LOSS_TRANSIENT_CAN_DUCK counts as neither.
            boolean lost = focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
            boolean gained = focusChange == AudioManager.AUDIOFOCUS_GAIN;
            if ((lost && !interrupted) || (gained && interrupted)) {
                interrupted = lost;
                if (l != null) {
                    l.onAudioInterrupted(lost);
                }
            }
        }
    };

    /**
     * The first three broadcasts update state and fall through to updateAudioRoute; a volume
     * change only reports and returns.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AlivcLog.i(TAG, "[audio]::onReceive " + action);
            if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                // A missing state extra counts as unplugged.
                wiredHeadset = intent.getIntExtra("state", 0) == 1;
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                bluetoothHeadset = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                        == BluetoothProfile.STATE_CONNECTED;
                // A connecting headset may let SCO start, and a disconnect turns it off, before
                // the route is recomputed.
                updateBluetoothSco();
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // Connected arrives some time after startBluetoothSco; only then can
                // updateAudioRoute pick BLUETOOTH.
                bluetoothScoConnected = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
                        == AudioManager.SCO_AUDIO_STATE_CONNECTED;
            } else if (VOLUME_CHANGED_ACTION.equals(action)) {
                IAudioDeviceEventListener l = listener;
                if (l != null) {
                    l.onAudioVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                }
                return;
            }
            updateAudioRoute();
        }
    };

    /**
     * alivcBusiness, enableEarbackInEarpiece and expectedBtType are only logged. systemCallIncome
     * starts the manager interrupted, so the first focus gain reports the interruption's end.
     * ContextUtils.initialize must run first, or context is null and getSystemService throws.
     */
    public AliRtcAudioManager(AlivcBusiness alivcBusiness, boolean enableEarbackInEarpiece, boolean delayStartBluetooth,
                              boolean systemCallIncome, int expectedBtType) {
        AlivcLog.i(TAG, "[audio]::AliRtcAudioManager ctor, alivcBusiness:" + alivcBusiness + ", enableEarbackInEarpiece:"
                + enableEarbackInEarpiece + ", delayStartBluetooth:" + delayStartBluetooth + ", systemCallIncome:"
                + systemCallIncome + ", expectedBtType:" + expectedBtType);
        this.context = ContextUtils.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.delayStartBluetooth = delayStartBluetooth;
        this.interrupted = systemCallIncome;
    }

    public void setAudioDeviceEventListener(IAudioDeviceEventListener listener) {
        this.listener = listener;
    }

    // Saves the audio mode and speakerphone state, sets the target mode, listens for device
    // changes and applies the route.
    public synchronized void startMonitor() {
        AlivcLog.i(TAG, "[audio]::startMonitor");
        if (monitoring) {
            return;
        }
        if (!stateSaved) {
            savedAudioMode = audioManager.getMode();
            savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            stateSaved = true;
        }
        // Applied only inside a monitor session; restoreState puts the saved mode back.
        if (targetAudioMode >= 0) {
            audioManager.setMode(targetAudioMode);
        }
        monitoring = true;
        // Headset state is sampled before registering, and the broadcasts keep it current
        // afterwards.
        wiredHeadset = audioManager.isWiredHeadsetOn();
        bluetoothHeadset = isBluetoothHeadsetConnected();
        // Without delayed start, SCO comes up with the monitor; otherwise it waits for enableBluetoothSCO.
        if (!delayStartBluetooth) {
            bluetoothScoWanted = true;
        }
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(VOLUME_CHANGED_ACTION);
        context.registerReceiver(deviceReceiver, filter);
        // SCO is set before the route is computed, but BLUETOOTH is chosen only once the
        // SCO-connected broadcast arrives.
        updateBluetoothSco();
        updateAudioRoute();
    }

    public synchronized void stopMonitor() {
        AlivcLog.i(TAG, "[audio]::stopMonitor");
        if (!monitoring) {
            return;
        }
        monitoring = false;
        // SCO is left as it is; the next updateBluetoothSco call sees monitoring false and stops
        // it.
        context.unregisterReceiver(deviceReceiver);
        currentDevice = null;
    }

    // Puts back the audio mode and speakerphone state saved by startMonitor and ends SCO.
    public synchronized void restoreState() {
        AlivcLog.i(TAG, "[audio]::restoreState");
        // With wanted false, updateBluetoothSco stops SCO if it was started.
        bluetoothScoWanted = false;
        updateBluetoothSco();
        if (stateSaved) {
            audioManager.setMode(savedAudioMode);
            audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
            stateSaved = false;
        }
    }

    /**
     * Needed when SCO start is delayed; SCO starts only while monitoring and with a headset
     * connected.
     */
    public synchronized void enableBluetoothSCO(boolean enable) {
        bluetoothScoWanted = enable;
        updateBluetoothSco();
        updateAudioRoute();
    }

    public void registerAudioFocusChangeListener() {
        // The result is only logged, so the manager carries on even if the request is refused.
        int result = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        AlivcLog.i(TAG, "[audio]::requestAudioFocus " + result);
    }

    public void unRegisterAudioFocusChangeListener() {
        audioManager.abandonAudioFocus(focusChangeListener);
    }

    // The mode is set while the monitor runs; restoreState puts the saved one back.
    public synchronized void setTargetAudioMode(int audioMode) {
        targetAudioMode = audioMode;
        if (monitoring) {
            audioManager.setMode(audioMode);
        }
    }

    // With applyNow the route is applied at once, even before the monitor runs.
    public synchronized void setDefaultAudioDevice(AudioDevice device, boolean applyNow) {
        defaultDevice = device;
        // Before startMonitor only applyNow routes at once; otherwise the value takes effect when
        // the monitor starts.
        if (applyNow || monitoring) {
            updateAudioRoute();
        }
    }

    public synchronized void selectAudioDevice(AudioDevice device, boolean applyNow) {
        selectedDevice = device;
        if (applyNow || monitoring) {
            updateAudioRoute();
        }
    }

    /**
     * Acts only when the wanted state differs from bluetoothScoStarted, so repeated calls never
     * re-issue start or stop. Example: wanted, headset and monitoring all true while not started
     * means start; a later headset disconnect means stop.
     */
    private synchronized void updateBluetoothSco() {
        boolean start = bluetoothScoWanted && bluetoothHeadset && monitoring;
        if (start == bluetoothScoStarted) {
            return;
        }
        bluetoothScoStarted = start;
        if (start) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            // Reset so that a later restart cannot route to Bluetooth before a new connected
            // broadcast confirms the link.
            bluetoothScoConnected = false;
        }
    }

    private synchronized void updateAudioRoute() {
        AudioDevice device;
        if (bluetoothScoStarted && bluetoothScoConnected) {
            device = AudioDevice.BLUETOOTH;
        } else if (wiredHeadset) {
            device = AudioDevice.WIRED_HEADSET;
        } else {
            device = selectedDevice != null ? selectedDevice : defaultDevice;
        }
        // Speakerphone is set on every call, even when the route is unchanged; only a real change
        // is logged and reported. Example: a plugged wired headset over a selected SPEAKER_PHONE
        // turns the speaker off and reports 1.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device == currentDevice) {
            return;
        }
        AlivcLog.i(TAG, "[audio]::audio route " + currentDevice + " -> " + device);
        currentDevice = device;
        IAudioDeviceEventListener l = listener;
        if (l != null) {
            l.onAudioRouteChanged(device.getValue());
        }
    }

    /**
     * A missing adapter or a SecurityException, such as a Bluetooth permission not granted, counts
     * as not connected.
     */
    private static boolean isBluetoothHeadsetConnected() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }
}
