/*
 * Connects a native audio engine, addressed by the handle passed to the constructor, to Android's
 * AudioManager and to an AliRtcAudioManager that owns routing, audio focus and device monitoring.
 * Native code calls in to report device capabilities and to compute sample rates and buffer sizes,
 * and the results are pushed back through the nativeCache methods. Routing, focus, speakerphone
 * and hardware earback requests are mostly posted to a main-looper Handler, so they run later in
 * posting order. Device events come back through the listener callbacks and reach native only
 * between init and dispose, and only while mUiCallbackEnable is set.
 */
package org.webrtc.aoq.voiceengine;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.utils.CalledByNative;
import org.webrtc.aoq.voiceengine.audio.HardwareEarbackManager;

// Bridges the native audio engine with Android's AudioManager and the
// AliRtcAudioManager, which handles routing, audio focus and device events.
@CalledByNative
public class WebRtcAudioManager implements AliRtcAudioManager.IAudioDeviceEventListener{

	private static final String TAG = "WebRtcAudioManager";
	/**
	 * Set by init and cleared by dispose. The four listener callbacks drop events while it is
	 * false. The parameter getters only log a warning when it is false and still compute their
	 * results.
	 */
	private boolean initialized = false;
	/**
	 * Remembers the last value applied by enableHardwareEarback and is written on the main thread.
	 * initHardwareEarback resets it to false. onAudioRouteChanged and resetHardwareEarback read it
	 * to decide whether earback must be re-applied.
	 */
	private boolean enableHardwareEarback = false;
	/**
	 * Static, so it is shared by every instance. While it is false, each device event callback
	 * logs the event and returns without calling native.
	 */
	public static boolean mUiCallbackEnable = true;
	/**
	 * A fraction of the stream's maximum volume, computed as 0.1 times the value passed to
	 * InternalSetMinVolumeThreshold, so a value of 10 means the full maximum.
	 */
	private float min_volume_threshold = 0F;
	/**
	 * Chooses how enableBluetoothSCOMode runs: inline on the caller's thread when false, or posted
	 * to the main thread when true.
	 */
	private boolean delayStartBluetooth = false;
	// Default audio data format is PCM 16 bit per sample.
	// Guaranteed to be supported by all devices.
	private static final int BITS_PER_SAMPLE = 16;

	// Minimum duration in milliseconds of a native output buffer.
	private static final int MIN_NATIVE_OUTPUT_BUFFER_IN_MS = 10;

	/**
	 * Opaque handle to the native counterpart. It is passed back unchanged as the last argument of
	 * every native method.
	 */
	private final long nativeAudioManager;
	// The AudioManager is used to query for API level and proper audio modes.
	private final AudioManager audioManager;

	/**
	 * Shared by the playout and record getters, so the value cached by whichever getter ran last
	 * stays in this field.
	 */
	private int sampleRate;
	private int outputChannels;
	private int inputChannels;
	/**
	 * Feature flags filled by updateAudioParameters. They remain false until it runs, so parameter
	 * getters called earlier take the non-low-latency buffer paths.
	 */
	private boolean hardwareAEC;
	private boolean hardwareAGC;
	private boolean hardwareNS;
	private boolean lowLatencyOutput;
	private boolean lowLatencyInput;
	private boolean proAudio;
	/**
	 * Both sizes are counted in frames, not bytes. The min-size helpers divide byte counts by
	 * bytes per frame, and the low-latency paths read a frames-per-buffer property.
	 */
	private int outputBufferSize;
	private int inputBufferSize;
	private AlivcBusiness alivcBusiness;
	/**
	 * Bound to the main looper. Work posted here runs after the native call has already returned,
	 * so the return values of posting methods do not reflect the outcome of that work.
	 */
	private Handler mHandler;

	// Handles audio routing, audio focus and device change notifications.
	private final AliRtcAudioManager aliRtcAudioManager;

	// Fallback input buffer size when no valid size can be determined.
	private static final int DEFAULT_MIN_BUFFER_SIZE = 4096;

	// Default frames per buffer when the native value is unavailable.
	private static final int DEFAULT_FRAME_PER_BUFFER = 256;

	/**
	 * The alivcBusiness int is used as an ordinal into AlivcBusiness.values(), so a value outside
	 * the enum's range throws ArrayIndexOutOfBoundsException.
	 */
	@CalledByNative
	public WebRtcAudioManager(long nativeAudioManager,int alivcBusiness, boolean enableEarbackInEarpiece, boolean delayStartBluetooth, boolean systemCallIncome, int expectedBtType) {

		AlivcLog.i(TAG, "[audio]::WebRtcAudioManager ctor" + WebRtcAudioUtils.getThreadInfo()+",alivcBusiness:"+alivcBusiness);
		this.delayStartBluetooth=delayStartBluetooth;
		this.nativeAudioManager = nativeAudioManager;
		audioManager = (AudioManager) ContextUtils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		this.alivcBusiness = AlivcBusiness.values()[alivcBusiness];
		this.aliRtcAudioManager = new AliRtcAudioManager(this.alivcBusiness,enableEarbackInEarpiece,delayStartBluetooth,systemCallIncome,expectedBtType);
		this.aliRtcAudioManager.setAudioDeviceEventListener(this);
		// The Handler must exist before initHardwareEarback, which posts its work to it.
		mHandler = new Handler(Looper.getMainLooper());
		initHardwareEarback();
	}

	/**
	 * Raises the active stream's volume to a floor and never lowers it. Example: value 5 gives a
	 * threshold of 0.5; with a max of 15 the floor is (int)7.5 = 7. A current volume of 4 is
	 * raised to 7, while 10 is left unchanged. The threshold is stored even when audioManager is
	 * null.
	 */
	private void InternalSetMinVolumeThreshold(int value)
	{
		AlivcLog.i(TAG, "[audio]::InternalSetMinVolumeThreshold start, value " + value);
		min_volume_threshold = (float)(0.1 * value);
		if(audioManager == null)
		{
			return;
		}
		int currentVolume=0;
		int maxVolume=0;
		int setVolume=0;

		// Only MODE_NORMAL adjusts STREAM_MUSIC. Every other mode, such as in-call, communication
		// or ringtone, adjusts STREAM_VOICE_CALL.
		if(audioManager.getMode() == AudioManager.MODE_NORMAL)
		{
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			setVolume = (int)(maxVolume  * min_volume_threshold);
			AlivcLog.i(TAG, "[audio]::STREAM_MUSIC, maxVolume = "+ maxVolume
					+ ", currentVolume = " + currentVolume + "，setVolume = " + setVolume);
			if(currentVolume < setVolume)
			{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, 0/*no flags, play no sound*/);
			}
		} else {
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			setVolume = (int)(maxVolume * min_volume_threshold);
			AlivcLog.i(TAG, "::audio::STREAM_VOICE_CALL,  maxVolume = "+ maxVolume
					+ ", currentVolume = " + currentVolume + ", setVolume = " + setVolume);
			if(currentVolume < setVolume)
			{
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, setVolume, 0/*no flags, play no sound*/);
			}
		}
		AlivcLog.i(TAG, "[audio]::InternalSetMinVolumeThreshold end");
	}

	/**
	 * Returns as soon as the work is posted, so the "end" log comes before the volume actually
	 * changes. Any exception thrown by the posted volume change is caught and discarded without
	 * logging.
	 */
	@CalledByNative
	public void setMinVolumeThreshold(final int value) {
		AlivcLog.i(TAG, "[audio]::setMinVolumeThreshold start, value " + value);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					InternalSetMinVolumeThreshold(value);
				}
				catch (Exception e) {
				}
			}
		});
		AlivcLog.i(TAG, "[audio]::setMinVolumeThreshold end");
	}

	/**
	 * Used for logging in init. Modes outside the four listed ones are rendered as MODE_UNKNOWN
	 * followed by the number.
	 */
	private static String audioModeToString(int mode) {
		switch (mode) {
			case AudioManager.MODE_NORMAL:
				return "MODE_NORMAL";
			case AudioManager.MODE_IN_CALL:
				return "MODE_IN_CALL";
			case AudioManager.MODE_IN_COMMUNICATION:
				return "MODE_IN_COMMUNICATION";
			case AudioManager.MODE_RINGTONE:
				return "MODE_RINGTONE";
			default:
				return "MODE_UNKNOWN(" + mode + ")";
		}
	}

	/**
	 * Posted to the main thread, so destruction runs after any earback init or enable calls that
	 * were queued earlier.
	 */
	private void destroyHardwareEarback() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).destroy();
				} catch (Exception e) {
					AlivcLog.e(TAG,"init HardwareEarbackManager Destroy error: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Idempotent and always returns true. A repeated call returns early, before the current audio
	 * mode is logged.
	 */
	@CalledByNative
	private boolean init() {
		AlivcLog.i(TAG, "[audio]::init" + WebRtcAudioUtils.getThreadInfo()+", AlivcBusiness="+alivcBusiness.ordinal());
		if (initialized)
			return true;
		AlivcLog.i(TAG, "[audio]::audio mode is: " + audioModeToString(audioManager.getMode()));
		initialized = true;
		return true;
	}

	/**
	 * Does nothing unless init ran. Clearing initialized and detaching the listener first means
	 * later device events are dropped. restoreState runs synchronously on the caller's thread,
	 * while stopMonitor and earback destruction are queued to the main thread.
	 */
	@CalledByNative
	private void dispose() {
		AlivcLog.i(TAG, "[audio]::dispose" + WebRtcAudioUtils.getThreadInfo()+", AlivcBusiness="+alivcBusiness.ordinal());
		if (!initialized)
			return;
		initialized = false;
		aliRtcAudioManager.setAudioDeviceEventListener(null);
		aliRtcAudioManager.restoreState();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					aliRtcAudioManager.stopMonitor();
				} catch (Exception e) {
					AlivcLog.e(TAG,"[audio]::stopAudioRouter error: " + e.getMessage());
				}
			}
		});
		destroyHardwareEarback();
	}

	/**
	 * Called from the constructor. Clears the remembered earback flag and queues
	 * HardwareEarbackManager initialization on the main thread.
	 */
	private void initHardwareEarback(){
		enableHardwareEarback =false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).init();
				} catch (Exception e) {
					AlivcLog.e(TAG,"[audio]::init HardwareEarbackManager Init error: " + e.getMessage());
				}
			}
		});
	}

	// Used to enable BLUETOOTH audio when in communication mode.
	@CalledByNative
	private void enableBluetoothSCOMode(final boolean enable) {
		// The runnable is built once and then either run inline or posted, depending on
		// delayStartBluetooth.
		Runnable enableBluetoothSCORunnable = new Runnable() {
			@Override
			public void run() {
				if (aliRtcAudioManager != null){
						AlivcLog.i(TAG, "[audio]::enableBluetoothSCOMode "+enable);
						aliRtcAudioManager.enableBluetoothSCO(enable);
				} else {
					AlivcLog.e(TAG, "[audio]::enableBluetoothSCOMode failed. enable: "+enable);
				}
			}
		};
		// When the flag is false, SCO is toggled synchronously on the native caller's thread. When
		// it is true, the toggle waits behind work already queued on the main thread.
		if (!delayStartBluetooth){
			enableBluetoothSCORunnable.run();
		}else{
			mHandler.post(enableBluetoothSCORunnable);
		}
			
	
	}

	// Hardware effects and low-latency modes are disabled on "alps" devices.
	@CalledByNative
	private void updateAudioParameters(boolean enableAec, boolean enableAgc) {
		String brand = Build.BRAND;

		enableAec = enableAec && !brand.equals("alps");

		// The echo canceller is only queried when AEC was requested and the brand is not "alps".
		// Otherwise hardwareAEC is false.
		hardwareAEC = enableAec ? isAcousticEchoCancelerSupported() : false;
		// AGC is reported as unavailable regardless of device or request. The other four flags
		// start false and keep that value on "alps" devices because their queries are skipped.
		hardwareAGC = false;
		hardwareNS = false;
		lowLatencyOutput = false;
		lowLatencyInput = false;
		proAudio = false;

		if (!brand.equals("alps")) {
			hardwareNS = isNoiseSuppressorSupported();
			lowLatencyOutput = isLowLatencyOutputSupported();
			lowLatencyInput = isLowLatencyInputSupported();
			proAudio = isProAudioSupported();
		}
		

		// All six flags reach native in a single call and are also kept in fields for the
		// parameter getters below.
		nativeCacheAudioFeatures(hardwareAEC, hardwareAGC, hardwareNS, lowLatencyOutput, lowLatencyInput,
				proAudio, nativeAudioManager);
	}

	//Returns true if low-latency audio output is supported
	private boolean isLowLatencyOutputSupported() {
		return ContextUtils.getApplicationContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_AUDIO_LOW_LATENCY);
	}

	//Returns true if low-latency input audio is supported
	public boolean isLowLatencyInputSupported() {

		// Input low latency needs Lollipop or later plus the output low-latency feature. No
		// separate input feature is queried.
		return WebRtcAudioUtils.runningOnLollipopOrHigher() && isLowLatencyOutputSupported();
	}


	@TargetApi(Build.VERSION_CODES.M)
	private boolean isProAudioSupported() {
		// The short-circuit skips the FEATURE_AUDIO_PRO query on releases before Marshmallow.
		return WebRtcAudioUtils.runningOnMarshmallowOrHigher()
				&& ContextUtils.getApplicationContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_AUDIO_PRO);
	}

	/**
	 * Returns the native output sample rate for this device's output stream.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private int getSampleRateOnJellyBeanMR1OrHigher() {
		String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		// A missing property falls back to the default rate. A non-numeric string would make
		// Integer.parseInt throw NumberFormatException.
		return (sampleRateString == null) ? WebRtcAudioUtils.getDefaultSampleRateHz()
				: Integer.parseInt(sampleRateString);
	}

	// Returns the sample rate to use for AudioTrack or AudioRecord.
	private int getNativeOutputSampleRate() {

		// An overridden default rate takes precedence over the device property and the release
		// check.
		if (WebRtcAudioUtils.isDefaultSampleRateOverridden()) {
			AlivcLog.i(TAG,("[audio]::Default sample rate is overriden to "+ WebRtcAudioUtils.getDefaultSampleRateHz() + " Hz"));
			return WebRtcAudioUtils.getDefaultSampleRateHz();
		}
		int sampleRateHz = WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()
				? getSampleRateOnJellyBeanMR1OrHigher()
				: WebRtcAudioUtils.getDefaultSampleRateHz();
		AlivcLog.i(TAG,("[audio]::Sample rate is set to "+ sampleRateHz + " Hz"));
		return sampleRateHz;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private int getLowLatencyOutputFramesPerBuffer() {
		// Callers must only use this when low-latency output is supported.
		// getAudioPlayoutParameters calls it only when lowLatencyOutput is true.
		WebRtcAudioUtils.assertTrue(isLowLatencyOutputSupported());
		// Before JELLY_BEAN_MR1 the frames-per-buffer property cannot be read, so
		// DEFAULT_FRAME_PER_BUFFER (256) is returned.
		if (!WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
			return DEFAULT_FRAME_PER_BUFFER;
		}

		String framesPerBuffer =
				audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		return framesPerBuffer == null ? DEFAULT_FRAME_PER_BUFFER : Integer.parseInt(framesPerBuffer);
	}

	// Returns the native input buffer size for input streams.
	private int getLowLatencyInputFramesPerBuffer() {
		WebRtcAudioUtils.assertTrue(isLowLatencyInputSupported());

		// Input reuses the output frames-per-buffer property, so low-latency input and output
		// buffers get the same frame count.
		return getLowLatencyOutputFramesPerBuffer();
	}

	//Returns minimum required frame size for the output stream.
	private static int getMinOutputFrameSize(int sampleRateInHz, int numChannels) {
		// Any channel count other than 1 is configured as stereo. Example: stereo gives 2 * 2 = 4
		// bytes per frame, so a 7680-byte minimum buffer becomes 1920 frames. A negative error
		// code from getMinBufferSize divides to a value at or below zero.
		final int bytesPerFrame = numChannels * (BITS_PER_SAMPLE / 8);
		final int channelConfig = (numChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
		return AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
				/ bytesPerFrame;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private int getNativeOutputFramesPerBuffer() {

		if (!WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
			return DEFAULT_FRAME_PER_BUFFER;
		}
		String framesPerBuffer =
				audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		return framesPerBuffer == null ? DEFAULT_FRAME_PER_BUFFER : Integer.parseInt(framesPerBuffer);
	}

	/**
	 * Pads the native buffer up to 10 ms. Example: at 48000 Hz, 256 frames is about 5.3 ms, so 10
	 * * 48000 / 1000 = 480 frames is returned. At 44100 Hz the padded size is 441 frames. A native
	 * value of 960 frames (20 ms) is returned unchanged.
	 */
	private int getMinNativeOutputFramesPerBuffer(int sampleRate) {

		// Ensure the output buffer holds at least 10 ms of audio.
		WebRtcAudioUtils.assertTrue(sampleRate > 0);
		int target = getNativeOutputFramesPerBuffer();
		if (target * 1000.f / sampleRate < MIN_NATIVE_OUTPUT_BUFFER_IN_MS) {
			//use fixed
			return MIN_NATIVE_OUTPUT_BUFFER_IN_MS * sampleRate / 1000;
		} else {
			//use native
			return target;
		}
	}

	/**
	 * The sample rate always comes from getNativeOutputSampleRate and overwrites any rate stored
	 * by the record getter. Virtual playout uses low-latency frames or the AudioTrack minimum.
	 * Otherwise the native buffer is padded to at least 10 ms.
	 */
	@CalledByNative
	private void getAudioPlayoutParameters(boolean virtualAudioPlay,
										   int outputChannels) {
		if(!initialized){
			AlivcLog.w(TAG,"[audio]::getAudioPlayoutParameters virtualAudioPlay ,without init");
		}
		this.outputChannels = outputChannels;
		sampleRate = getNativeOutputSampleRate();
		if (virtualAudioPlay) {
			outputBufferSize = lowLatencyOutput ? getLowLatencyOutputFramesPerBuffer()
					: getMinOutputFrameSize(sampleRate, outputChannels);
		} else {
			outputBufferSize = getMinNativeOutputFramesPerBuffer(sampleRate);
		}
		nativeCacheAudioPlayoutParameters(
				sampleRate, outputChannels, outputBufferSize, nativeAudioManager);
	}

	private static int getMinInputFrameSize(int sampleRateInHz, int numChannels) {
		final int bytesPerFrame = numChannels * (BITS_PER_SAMPLE / 8);
		final int channelConfig =
				(numChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
		return AudioRecord.getMinBufferSize(
				sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
				/ bytesPerFrame;
	}

	/**
	 * Works through a chain of fallbacks: the caller's rate, then the native output rate, then the
	 * first rate in the fixed list whose minimum buffer is positive, and finally a buffer of
	 * DEFAULT_MIN_BUFFER_SIZE.
	 */
	@CalledByNative
	private void getAudioRecordParameters(boolean virtualRecord,
            int inputChannels, int sampleRate) {
        if(!initialized){
            AlivcLog.w(TAG,"[audio]::getAudioRecordParameters virtualAudioRecord ,without init");
        }
        this.inputChannels = inputChannels;
        if (sampleRate > 0) {
            // Only a probe: a rate whose minimum-buffer query fails is rejected. Example: an
            // unsupported 22050 yields a non-positive size, sampleRate becomes 0, and the native
            // output rate is used instead. The size computed here is always recomputed below.
            this.inputBufferSize = getMinInputFrameSize(sampleRate, inputChannels);
            if(this.inputBufferSize <= 0){
                sampleRate = 0;
            }
        }
        if (sampleRate <= 0) {
            sampleRate = getNativeOutputSampleRate();
        }
        this.sampleRate = sampleRate;

        // On the low-latency path the buffer size ignores the sample rate and comes from the
        // output frames-per-buffer property.
        this.inputBufferSize = lowLatencyInput ? getLowLatencyInputFramesPerBuffer() : getMinInputFrameSize(this.sampleRate, this.inputChannels);

        if(this.inputBufferSize <= 0 || this.sampleRate <= 0) {
            final int[] supportedSampleRate = {
                    48000,
                    44100,
                    16000,
                    8000
            };
            // Rates are tried from highest to lowest and the first positive size wins. If none
            // works, sampleRate keeps its earlier value and the size is set below.
            for(final int rate : supportedSampleRate) {
                this.inputBufferSize = getMinInputFrameSize(rate, inputChannels);
                if(this.inputBufferSize > 0) {
                    this.sampleRate = rate;
                    break;
                }
            }
        }
        // A size that is still not positive falls back to DEFAULT_MIN_BUFFER_SIZE. A failed query
        // can give 0 once divided by the frame size.
        if(this.inputBufferSize <= 0){
            this.inputBufferSize = DEFAULT_MIN_BUFFER_SIZE;
        }

        nativeCacheAudioRecordParameters(
                this.sampleRate, this.inputChannels, this.inputBufferSize, nativeAudioManager);
	}

	// Returns true if the app holds the RECORD_AUDIO permission.
	@CalledByNative
	private boolean hasAudioRecordPermission() {
        // RECORD_AUDIO is a runtime permission on newer releases, so the result can change while
        // the app runs.
        return WebRtcAudioUtils.hasPermission(ContextUtils.getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);
	}

	private static boolean isAcousticEchoCancelerSupported() {
		return WebRtcAudioEffects.canUseAcousticEchoCanceler();

	}

	private static boolean isNoiseSuppressorSupported() {
		return WebRtcAudioEffects.canUseNoiseSuppressor();
	}

	/**
	 * Each native method takes the stored handle last, so native code can find the object it
	 * belongs to.
	 */
	@CalledByNative
	private native void nativeCacheAudioPlayoutParameters(
			int sampleRate, int channels, int outputBufferSize, long nativeAudioManager);

	@CalledByNative
	private native void nativeCacheAudioRecordParameters(
			int sampleRate, int channels, int inputBufferSize, long nativeAudioManager);

	@CalledByNative
	private native void nativeCacheAudioFeatures(boolean hardwareAEC, boolean hardwareAGC,
			boolean hardwareNS, boolean lowLatOut, boolean lowLatIn, boolean proAudio, long nativeAudioManager);

	/**
	 * The four event forwarders below are called only from the listener callbacks, after their
	 * guards pass.
	 */
	@CalledByNative
	private native void nativeOnAudioRouteChanged(int audioDevice, long nativeAudioManager);

	@CalledByNative
	private native void nativeOnAudioInterrupted(boolean InterruptionBegin, long nativeAudioManager);

	@CalledByNative
	private native void nativeOnAudioFocusChanged(int audioFocusChanged, long nativeAudioManager);

	@CalledByNative
	private native void nativeOnAudioVolumeChanged(int mediaVolume, int voiceVolume, long nativeAudioManager);

	/**
	 * Registration is queued to the main thread. The returned 0 is produced before registration
	 * runs and says nothing about whether focus was granted.
	 */
	@CalledByNative
	public int RequestAudioFocus() {
		AlivcLog.i(TAG, "[audio]::RequestAudioFocus, AlivcBusiness="+alivcBusiness.ordinal());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					aliRtcAudioManager.registerAudioFocusChangeListener();
				} catch (Exception e) {
					AlivcLog.e(TAG,"registerAudioFocusChangeListener error: " + e.getMessage());
				}
			}
		});
		return 0;
	}

	@CalledByNative
	public int AbandonAudioFocus() {

		AlivcLog.i(TAG,"[audio]::AbandonAudioFocus , AlivcBusiness="+alivcBusiness.ordinal());

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					aliRtcAudioManager.unRegisterAudioFocusChangeListener();
				} catch (Exception e) {
					AlivcLog.e(TAG,"unRegisterAudioFocusChangeListener error: " + e.getMessage());
				}
			}
		});
		return 0;
	}

	@CalledByNative
	public int setAudioMode(int audioMode) {
		AlivcLog.i(TAG, "[audio]::setMode start, mode " + audioMode);
		int result = -1;
		if (aliRtcAudioManager != null) {
			aliRtcAudioManager.setTargetAudioMode(audioMode);
		}
		return result;
	}

	@Override
	public void onAudioFocusChanged(int audioFocusChanged) {
		if (!initialized) {
			AlivcLog.e(TAG, "[audio]::onAudioFocusChanged failed ,without init");
			return;
		}
		if (!mUiCallbackEnable) {
			AlivcLog.e(TAG, "[audio]::onAudioFocusChanged failed ,can not callback native");
			return;
		}
		AlivcLog.i(TAG, "[audio]::onAudioFocusChanged, audioFocusChanged: " + audioFocusChanged);
		nativeOnAudioFocusChanged(audioFocusChanged, nativeAudioManager);
	}

	@Override
	public void onAudioInterrupted(boolean InterruptionBegin) {
		if (!initialized) {
			AlivcLog.e(TAG, "[audio]::onAudioInterrupted failed ,without init");
			return;
		}
		if (!mUiCallbackEnable) {
			AlivcLog.e(TAG, "[audio]::onAudioInterrupted failed ,can not callback native");
			return;
		}
		AlivcLog.i(TAG, "[audio]::onAudioInterrupted, Interrupted: " + InterruptionBegin);
		nativeOnAudioInterrupted(InterruptionBegin, nativeAudioManager);
	}

	@Override
	public void onAudioRouteChanged(int deviceType) {
		if (!initialized) {
			AlivcLog.e(TAG, "[audio]::onAudioRouteChanged failed ,without init");
			return;
		}
		if (!mUiCallbackEnable) {
			AlivcLog.e(TAG, "[audio]::onAudioRouteChanged failed ,can not callback native");
			return;
		}
		AlivcLog.i(TAG, "[audio]::onAudioRouteChanged, audioDeviceType: " + deviceType);
		nativeOnAudioRouteChanged(deviceType, nativeAudioManager);
		// After the route change is reported, a wired headset re-applies hardware earback if it
		// was last enabled.
		if(deviceType == AliRtcAudioManager.AudioDevice.WIRED_HEADSET.getValue() && enableHardwareEarback != false) {
			// Calling the public path again posts a new runnable, which re-stores the flag and
			// re-enables earback for the new headset route.
			enableHardwareEarback(enableHardwareEarback);
		}
	}

	@Override
	public void onAudioVolumeChanged(int mediaVolume, int voiceVolume) {
		if (!initialized) {
			AlivcLog.e(TAG, "[audio]::onAudioVolumeChanged failed ,without init");
			return;
		}
		if (!mUiCallbackEnable) {
			AlivcLog.e(TAG, "[audio]::onAudioVolumeChanged failed ,can not callback native");
			return;
		}
		AlivcLog.i(TAG, "[audio]::onAudioVolumeChanged, mediaVolume: " +  mediaVolume + " voiceVolume: " + voiceVolume);
		nativeOnAudioVolumeChanged(mediaVolume, voiceVolume, nativeAudioManager);
	}

	@CalledByNative
	private boolean isHardwareEarbackSupported() {

		return HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).isHardwareEarbackSupported();
	}

	@CalledByNative
	private int startAudioRouter() {

		AlivcLog.i(TAG,"[audio]::startAudioRouter" + WebRtcAudioUtils.getThreadInfo());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					aliRtcAudioManager.startMonitor();
				} catch (Exception e) {
					AlivcLog.e(TAG,"[audio]::startAudioRouter error: " + e.getMessage());
				}
			}
		});

		return 0;
	}

	@CalledByNative
	private int stopAudioRouter() {

		AlivcLog.i(TAG,"[audio]::stopAudioRouter" + WebRtcAudioUtils.getThreadInfo());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// restoreState and stopMonitor run in one runnable, in that order, so an
					// exception from restoreState also skips stopMonitor.
					aliRtcAudioManager.restoreState();
					aliRtcAudioManager.stopMonitor();
				} catch (Exception e) {
					AlivcLog.e(TAG,"[audio]::stopAudioRouter error: " + e.getMessage());
				}
			}
		});
		return 0;
	}

	@CalledByNative
	private void resetSpeakerphone() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (audioManager.isSpeakerphoneOn()) {
					aliRtcAudioManager.setDefaultAudioDevice(AliRtcAudioManager.AudioDevice.SPEAKER_PHONE, true);
				} else {
					aliRtcAudioManager.setDefaultAudioDevice(AliRtcAudioManager.AudioDevice.EARPIECE, true);
				}
			}
		});
	}

	@CalledByNative
	private void enableSpeakerphone(final boolean enable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (aliRtcAudioManager != null) {
					if (enable) {
						aliRtcAudioManager.selectAudioDevice(AliRtcAudioManager.AudioDevice.SPEAKER_PHONE, true);
					} else {
						aliRtcAudioManager.selectAudioDevice(AliRtcAudioManager.AudioDevice.EARPIECE, true);
					}
				}
			}
		});
	}

	@CalledByNative
	private void setDefaultAudioRouteToSpeakerphone(final boolean defaultToSpeakerphone) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (aliRtcAudioManager != null) {
					if (defaultToSpeakerphone) {
						aliRtcAudioManager.setDefaultAudioDevice(AliRtcAudioManager.AudioDevice.SPEAKER_PHONE, false);
					} else {
						aliRtcAudioManager.setDefaultAudioDevice(AliRtcAudioManager.AudioDevice.EARPIECE, false);
					}
				}
			}
		});
	}

	@CalledByNative
	private int enableHardwareEarback(final boolean enable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					enableHardwareEarback = enable;
					HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).enableHardwareEarback(enable);
				} catch (Exception e) {
					AlivcLog.e(TAG,"[audio]::init HardwareEarbackManager enableHardwareEarback error: " + e.getMessage());
				}
			}
		});
		return 0;
	}

	@CalledByNative
	private int resetHardwareEarback() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (enableHardwareEarback != false) {
						HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).enableHardwareEarback(false);
						HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).enableHardwareEarback(true);
					}
				} catch (Exception e) {
					AlivcLog.e(TAG,"[audio]::init HardwareEarbackManager resetHardwareEarback error: " + e.getMessage());
				}
			}
		});
		return 0;
	}

	@CalledByNative
	private int setHardwareEarbackVolume(final int volume) {
		mHandler.post(new Runnable() {
		@Override
		public void run() {
			try {
				HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).setHardwareEarbackVolume(volume);
				} catch (Exception e) {
					AlivcLog.e(TAG,"[audio]::init HardwareEarbackManager setHardwareEarbackVolume error: " + e.getMessage());
				}
			}
		});
		return 0;
	}
}
