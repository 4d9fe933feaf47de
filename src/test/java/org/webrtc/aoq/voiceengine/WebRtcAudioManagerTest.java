/*
 * Checks that WebRtcAudioManager passes audio parameters, routes and focus changes to its native
 * side, using a Robolectric shadow that records each native call in fields. The setup builds the
 * manager the way native code does and calls init. Each test then calls the private native-facing
 * methods by reflection, or fires system broadcasts and focus callbacks, and reads the recorded
 * fields.
 */
package org.webrtc.aoq.voiceengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.webrtc.aoq.ContextUtils;

@RunWith(RobolectricTestRunner.class)
public class WebRtcAudioManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private WebRtcAudioManager manager;
    private ShadowWebRtcAudioManager nativeSide;

    @Before
    public void createAsNativeCodeDoes() throws Exception {
        ContextUtils.initialize(app);
        // The first argument is the native handle, which the first test expects back unchanged as
        // nativeAudioManager (42).
        manager = new WebRtcAudioManager(42L, 0, false, false, false, 0);
        nativeSide = Shadow.extract(manager);
        // init runs before every test so the router and focus tests start from an initialized
        // manager.
        call("init");
    }

    // The native side calls the private @CalledByNative methods; the main-looper work then runs.
    private void call(String name, Object... args) throws Exception {
        for (Method m : WebRtcAudioManager.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(manager, args);
                // Draining the main looper after each call runs whatever the method posted there
                // before the test asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void cachesPlayoutRecordParametersAndFeaturesOnTheNativeSide() throws Exception {
        // With only an AEC effect registered in Robolectric's effect list, the first of the six
        // feature flags is expected set and the rest clear.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "aec", "test"));
        call("updateAudioParameters", true, true);
        call("getAudioPlayoutParameters", false, 2);
        call("getAudioRecordParameters", false, 1, 48000);
        assertArrayEquals(new boolean[] {true, false, false, false, false, false}, nativeSide.audioFeatures);
        assertEquals(2, nativeSide.playoutChannels);
        // No output rate or frame count reported here: the default rate and frames per buffer.
        assertEquals(16000, nativeSide.playoutSampleRate);
        assertEquals(256, nativeSide.outputBufferSize);
        assertEquals(48000, nativeSide.recordSampleRate);
        assertEquals(1, nativeSide.recordChannels);
        // Only positivity is checked for the input buffer size, not an exact value.
        assertTrue(nativeSide.inputBufferSize > 0);
        assertEquals(42L, nativeSide.nativeAudioManager);
    }

    @Test
    public void routesSpeakerEarpieceHeadsetAndBluetoothThroughAudioManager() throws Exception {
        call("startAudioRouter");
        // Starting the router reports the earpiece route before any speaker or headset change.
        assertEquals(Integer.valueOf(AliRtcAudioManager.AudioDevice.EARPIECE.getValue()), nativeSide.route);
        call("setDefaultAudioRouteToSpeakerphone", true);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(Integer.valueOf(4), nativeSide.route);
        call("enableSpeakerphone", false);
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(Integer.valueOf(2), nativeSide.route);

        // A headset plug intent with state 1 reaches the manager's receiver only once the main
        // looper is idled.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(1), nativeSide.route);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        // Both Bluetooth broadcasts are delivered by the single idle below, and together they turn
        // SCO on.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audioManager.isBluetoothScoOn());
        assertEquals(Integer.valueOf(6), nativeSide.route);
        call("stopAudioRouter");
        assertFalse(audioManager.isBluetoothScoOn());
        // After stopAudioRouter, an unplug broadcast leaves the recorded route at its last value,
        // so the change is no longer acted on.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(6), nativeSide.route);
    }

    @Test
    public void focusLossInterruptsAndGainEndsTheInterruption() throws Exception {
        call("RequestAudioFocus");
        // The focus listener is taken from Robolectric's record of the last focus request and
        // driven by hand.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Integer.valueOf(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT), nativeSide.focus);
        assertEquals(Boolean.TRUE, nativeSide.interrupted);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Integer.valueOf(AudioManager.AUDIOFOCUS_GAIN), nativeSide.focus);
        assertEquals(Boolean.FALSE, nativeSide.interrupted);
    }
}
