package com.alibaba.aoq.clientsdk;

import android.content.Context;
import android.content.Intent;
import android.opengl.EGLContext;
import android.view.View;

import com.alibaba.aoq.clientsdk.screenshare.AoqScreenShareNotificationFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * AoqClientEngine is the core class for the Aoq SDK, providing the main interface of Aoq.
 */
public abstract class AoqClientEngine {
    /**
     * Returns the version information of the SDK
     *
     * @return Returns the SDK version string
     */
    @NonNull
    public static String getVersion() {
        // This is static, so no engine instance is needed to call it. The string comes from
        // AoqClientEngineImpl.
        return AoqClientEngineImpl.getVersionInternal();
    }

    /**
     * Creates an Aoq SDK instance
     *
     * @param context  Android Context
     * @param config   Engine configuration
     * @param listener Engine event listener
     * @return Returns an AoqClientEngine instance
     */
    @NonNull
    public static AoqClientEngine createEngine(@NonNull Context context,
                                     @NonNull AoqCreateConfig config,
                                     @NonNull AoqClientListener listener) {
        // All instance methods of this class are abstract, so every call on the returned object
        // runs the AoqClientEngineImpl implementation built here.
        return AoqClientEngineImpl.createEngineInternal(context, config, listener);
    }

    /**
     * Destroys the Aoq SDK instance
     *
     * <p>This method will release all resources</p>
     *
     * @return int 0 indicates success, others represent error codes
     */
    public static int destroy() {
        // This is static and takes no engine argument, so the caller cannot name which instance to
        // release. The result follows the same convention as the instance calls: 0 for success,
        // anything else an error code.
        return AoqClientEngineImpl.destroyInternal();
    }

    /**
     * Sets video frame observer parameters
     *
     * @param enable Whether to enable video frame observer
     * @param source Video source type
     * @param config Video observer configuration
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int enableVideoFrameObserver(boolean enable, @NonNull AoqVideoSource source,
                                                 @NonNull AoqVideoObserverConfig config);

    /**
     * Sets audio frame observer parameters
     *
     * @param enable Whether to enable audio frame observer
     * @param source Audio source type
     * @param config Audio observer configuration
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int enableAudioFrameObserver(boolean enable, @NonNull AoqAudioSource source,
                                                 @NonNull AoqAudioObserverConfig config);

    /**
     * Sets local audio volume indication configuration, this function will trigger local user volume decibel callback
     *
     * @param config Audio volume indication configuration
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int enableLocalAudioVolumeIndication(@NonNull AoqAudioVolumeIndicationConfig config);

    /**
     * Add external audio stream, supports adding multiple audio streams
     *
     * @param streamId External data stream identifier
     * @param config Configuration parameters
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int addAudioExternalStream(@NonNull String streamId, @NonNull AoqAudioExternalStreamConfig config);

    /**
     * Remove external audio stream
     *
     * @param streamId External data stream identifier
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int removeAudioExternalStream(@NonNull String streamId);

    /**
     * Clear the buffered data of an external audio stream
     *
     * @param streamId External data stream identifier
     * @param fadeoutMs Fade-out time in milliseconds
     */
    public abstract void clearAudioExternalStreamBuffer(@NonNull String streamId, int fadeoutMs);

    /**
     * Set audio external stream volume
     *
     * @param streamId External data stream identifier
     * @param direction Audio direction
     * @param volume Volume value, range [0, 400]
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int setAudioExternalStreamVolume(@NonNull String streamId, @NonNull AoqAudioStreamDirection direction,
                                                     int volume);

    /**
     * Get audio external stream volume
     *
     * @param streamId External data stream identifier
     * @param direction Audio direction
     * @return int Volume value, range [0, 400], returns -1 on error
     */
    public abstract int getAudioExternalStreamVolume(@NonNull String streamId, @NonNull AoqAudioStreamDirection direction);

    /**
     * Add external audio data
     *
     * @param streamId External data stream identifier
     * @param audioFrame Audio data
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int pushAudioExternalStreamData(@NonNull String streamId, @NonNull AoqAudioFrameData audioFrame);

    /**
     * Start audio playback
     *
     * @param audioPlaybackConfig Audio playback configuration
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int startAudioPlayer(@NonNull AoqAudioPlaybackConfig audioPlaybackConfig);

    /**
     * Stop audio playback
     *
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int stopAudioPlayer();

    /**
     * Pause audio playback
     *
     * @param fadeoutMs Fade-out time in milliseconds
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int pauseAudioPlayer(int fadeoutMs);

    /**
     * Resume audio playback
     *
     * @param fadeinMs Fade-in time in milliseconds
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int resumeAudioPlayer(int fadeinMs);

    /**
     * Interrupt audio playback
     *
     * @param trackType Audio track type, audio or screen audio
     * @param fadeoutMs Fade-out time in milliseconds
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int interruptAudioPlayer(@NonNull AoqTrackType trackType, int fadeoutMs);

    /**
     * Set audio file playback position
     *
     * @param audioFileName Audio file name
     * @param startPosMs Playback start position (milliseconds)
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int setAudioFilePositionMillis(@NonNull String audioFileName, long startPosMs);

    /**
     * Get audio file playback duration
     *
     * @param audioFileName Audio file name
     * @return long Playback duration (milliseconds)
     */
    public abstract long getAudioFileDuration(@NonNull String audioFileName);

    /**
     * Get audio file's current playback position
     *
     * @param audioFileName Audio file name
     * @return long Current playback position (milliseconds)
     */
    public abstract long getAudioFileCurrentPosition(@NonNull String audioFileName);

    /**
     * Start audio file playback
     *
     * @param audioFileName Audio file name
     * @param config Audio playback configuration
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int startAudioFile(@NonNull String audioFileName, @NonNull AoqAudioFileMixConfig config);

    /**
     * Stop audio file playback
     *
     * @param audioFileName Audio file name
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int stopAudioFile(@NonNull String audioFileName);

    /**
     * Pause audio file playback
     *
     * @param audioFileName Audio file name
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int pauseAudioFile(@NonNull String audioFileName);

    /**
     * Resume audio file playback
     *
     * @param audioFileName Audio file name
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int resumeAudioFile(@NonNull String audioFileName);

    /**
     * Set audio file volume
     *
     * @param audioFileName Audio file name
     * @param direction Audio direction
     * @param volume Volume value, range [0, 400]
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int setAudioFileVolume(@NonNull String audioFileName, @NonNull AoqAudioStreamDirection direction,
                                           int volume);

    /**
     * Get audio file volume
     *
     * @param audioFileName Audio file name
     * @param direction Audio direction
     * @return int volume Volume value, range [0, 400]
     */
    public abstract int getAudioFileVolume(@NonNull String audioFileName, @NonNull AoqAudioStreamDirection direction);

    /**
     * Set audio frame callback
     *
     * @param listener Audio frame listener
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int setAudioFrameObserver(@Nullable AoqClientListener.AoqAudioFrameListener listener);

    /**
     * Enable or disable media stream transmission for a track
     *
     * @param trackType Track type
     * @param send Whether to send the stream
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int enableSendMediaStream(@NonNull AoqTrackType trackType, boolean send);

    /**
     * Enable or disable speaker (only Android supports this interface)
     *
     * @param enable Whether to enable speaker
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int enableSpeakerphone(boolean enable);

    /**
     * Check if speaker is enabled (only Android supports this interface)
     *
     * @return boolean true means speaker is enabled
     */
    public abstract boolean isSpeakerphoneEnabled();

    /**
     * Start audio capture
     *
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int startAudioCapture(@NonNull AoqAudioCaptureConfig audioCaptureConfig);

    /**
     * Stop audio capture
     *
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int stopAudioCapture();

    /**
     * Mute or unmute audio capture
     *
     * @param mute true to mute, false to unmute
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int muteAudioCapture(boolean mute);

    /**
     * Start video capture
     *
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int startVideoCapture(@NonNull AoqVideoCaptureConfig videoCaptureConfig);

    /**
     * Stop video capture
     *
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int stopVideoCapture();

    /**
     * Start screen sharing
     *
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int startScreenCapture(@NonNull AoqScreenCaptureConfig screenCaptureConfig);

    /**
     * Stop screen sharing
     *
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int stopScreenCapture();

    /**
     * Switch camera (only for mobile devices)
     *
     * @param cameraDirection Camera direction
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int switchCamera(@NonNull AoqCameraDirection cameraDirection);

    /**
     * Set local video view
     *
     * @param trackType Track type
     * @param canvas Video view parameters, if null, stops preview display
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int setLocalView(@NonNull AoqTrackType trackType, @Nullable AoqVideoCanvas canvas);

    /**
     * Set remote video view
     *
     * @param trackType Track type
     * @param canvas Video view parameters, if null, stops playback display
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int setRemoteView(@NonNull AoqTrackType trackType, @Nullable AoqVideoCanvas canvas);

    /**
     * Set video frame callback
     *
     * @param listener Video frame listener, pass null to unregister
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int setVideoFrameObserver(@Nullable AoqClientListener.AoqVideoFrameListener listener);

    /**
     * Push external video captured frame
     *
     * @param trackType Track type
     * @param videoFrame Video frame
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int pushExternalVideoCapturedFrame(@NonNull AoqTrackType trackType, @NonNull AoqVideoFrame videoFrame);

    /**
     * Push external video encoded frame
     *
     * @param trackType Track type
     * @param videoFrame Video frame
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int pushExternalVideoEncodedFrame(@NonNull AoqTrackType trackType, @NonNull AoqVideoEncodedFrame videoFrame);

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////Data Message//////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Send data CDC message
     *
     * @param dataMsg Data CDC message
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int sendDataMsg(@NonNull AoqDataMsg dataMsg);

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////Connect////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Connect to Aoq relay server
     *
     * @param connectConfig Connection configuration information
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int connect(@NonNull AoqConnectConfig connectConfig);

    /**
     * Disconnect from Aoq relay server
     *
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int disconnect();

    /**
     * Set video codec configuration
     *
     * @param codecConfig Video encoding configuration
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int setVideoEncoderConfig(@NonNull AoqVideoCodecConfig codecConfig);

    /**
     * Set audio encode config
     *
     * @param codecConfig Audio encoding configuration
     * @return int 0 indicates success. Others represent error codes
     */
    public abstract int setAudioEncoderConfig(@NonNull AoqAudioCodecConfig codecConfig);

    /**
     * Set audio decoder configuration parameters
     *
     * @param codecConfig Audio decoding configuration parameters
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int setAudioDecoderConfig(@NonNull AoqAudioCodecConfig codecConfig);

    /**
     * Set video decoder configuration parameters
     *
     * @param codecConfig Video decoding configuration parameters
     * @return int 0 indicates success, others represent error codes
     */
    public abstract int setVideoDecoderConfig(@NonNull AoqVideoCodecConfig codecConfig);

    /**
     * Video codec configuration
     */
    public static class AoqVideoCodecConfig {
        /**
         * Track type, video or screen sharing
         */
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeVideo;
        /**
         * Codec type
         */
        public AoqEncoderType codecType = AoqEncoderType.AoqEncoderTypeVideoH264;
        /**
         * Video width
         */
        public int width = 540;
        /**
         * Video height
         */
        public int height = 960;
        /**
         * Frame rate
         */
        public int fps = 5;
        /**
         * Bitrate
         */
        public int bitrate = 500 * 1000;
        /**
         * Minimum bitrate
         */
        public int minBitrate = 128 * 1000;
        /**
         * Keyframe interval
         */
        public int keyframeInterval = 2;
        /**
         * Mirror mode
         * Note: This feature may reduce performance, use with caution
         */
        public AoqMirrorMode mirrorMode = AoqMirrorMode.AoqMirrorModeDisabled;
        /**
         * Orientation mode
         */
        public AoqOrientationMode orientationMode = AoqOrientationMode.AoqOrientationModeAuto;
        /**
         * Whether it's an external codec
         */
        public boolean isExternal = false;
    }

    /**
     * Audio codec configuration
     */
    public static class AoqAudioCodecConfig {
        /**
         * Track type, audio or screen sharing audio
         */
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeAudio;
        /**
         * Codec type
         */
        public AoqEncoderType codecType = AoqEncoderType.AoqEncoderTypeAudioOpus;
        /**
         * Sample rate
         */
        public int sampleRate = 48000;
        /**
         * Number of audio channels
         */
        public int channel = 1;
        /**
         * Bitrate
         */
        public int bitrate = 32000;
    }

    /**
     * CDC message
     */
    public static class AoqDataMsg {
        /**
         * Data body
         */
        public byte[] data = new byte[0];
    }

    /**
     * Connection information
     */
    public static class AoqConnectConfig {
        /**
         * Operation token obtained from business side
         */
        public String token = "";
        /**
         * RTC session ID used for certificate
         */
        public String sid = "";
        /**
         * Self-signed certificate fingerprint used for web connection
         */
        public String certFingerprint = "";
        /**
         * Business-side IP address, supports multiple IP addresses
         * Please arrange them in order of priority
         */
        public List<AoqRelayEndpoint> relayEndpoints = new ArrayList<>();
        /**
         * Scenario task ID hash value
         * Used for load balancing strategy
         */
        public String workspaceIdHash = "";
        /**
         * List of tracks that need to be published
         */
        public List<AoqTrackParam> publishTracks = new ArrayList<>();
        /**
         * List of tracks that need to be subscribed
         */
        public List<AoqTrackParam> subscribeTracks = new ArrayList<>();
    }

    /**
     * Aoq business side IP address
     */
    public static class AoqRelayEndpoint {
        /**
         * Route index, default -1
         */
        public int routeIndex = -1;
        /**
         * IP address, supports IPv4 and IPv6
         */
        public String endpoint = "";
        /**
         * UDP port
         */
        public int port = 0;
        /**
         * TCP port
         */
        public int tcpPort = 0;
    }

    /**
     * Track configuration
     */
    public static class AoqTrackParam {
        /**
         * Track type, audio, video, screen sharing, CDC
         */
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeAudio;
        /**
         * Track index mode, segment storage or stream storage
         */
        public AoqTrackMode trackMode = AoqTrackMode.AoqTrackModeSegment;
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////Screen Capture/////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Start screen capture configuration
     */
    public static class AoqScreenCaptureConfig {
        /**
         * Whether it's an external screen capture
         * true means external, and then a new thread needs to be created to call external API to obtain data
         */
        public boolean isExternal = false;
        /**
         * API for Android, if not set, default notification will be used
         */
        @Nullable
        public AoqScreenShareNotificationFactory notificationFactory;
        /**
         * API for Android, the result data of the media projection permission request
         */
        @Nullable
        public Intent mediaProjectionIntent;
    }

    /**
     * Video capture configuration
     */
    public static class AoqVideoCaptureConfig {
        /**
         * Capture width
         */
        public int width = 1280;
        /**
         * Capture height
         */
        public int height = 720;
        /**
         * Frame rate
         */
        public int fps = 15;
        /**
         * Whether it's an external capture
         * true means external, and then a new thread needs to be created to call external API to obtain data
         */
        public boolean isExternal = false;
        /**
         * Camera direction
         */
        public AoqCameraDirection cameraDirection = AoqCameraDirection.AoqCameraDirectionFront;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////Audio Capture///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Start audio capture configuration
     */
    public static class AoqAudioCaptureConfig {
        /**
         * Whether it's an external capture
         */
        public boolean isExternal = false;
        /**
         * Whether it's VoIP mode
         * VoIP: Voice is primary
         * High-quality mode: Music is primary, commonly used for streaming
         */
        public boolean isVoipMode = false;
        /**
         * Number of audio channels
         */
        public int channel = 1;
    }

    /**
     * Audio playback configuration
     */
    public static class AoqAudioPlaybackConfig {
        /**
         * Whether it's VoIP mode
         * VoIP: Voice is primary
         * High-quality mode: Music is primary, commonly used for streaming
         */
        public boolean isVoipMode = false;
        /**
         * Whether it's an external playback
         */
        public boolean isExternal = false;
        /**
         * Default speaker control, default is true
         */
        public boolean isDefaultSpeaker = true;
        /**
         * Number of audio channels
         */
        public int channel = 1;
    }

    /**
     * Screen capture state
     */
    public static class AoqScreenCaptureState {
        /**
         * Screen capture state
         */
        public AoqScreenCaptureStateCode state = AoqScreenCaptureStateCode.AoqScreenCaptureNone;
        /**
         * Error code when state is AoqScreenCaptureFail
         */
        public int reason = 0;
    }

    /**
     * Pairs a device state with a reason. Both start at their zero values (AoqVideoDeviceNone and
     * 0), so an object that was never filled in looks like the initial state with no error.
     */
    public static class AoqVideoDeviceState {
        /**
         * Device state
         */
        public AoqVideoDeviceStateCode state = AoqVideoDeviceStateCode.AoqVideoDeviceNone;
        /**
         * Error code when state is AoqVideoDeviceCaptureFail
         */
        public int reason = 0;
    }

    /**
     * Values 0 to 5 match AoqScreenCaptureStateCode one for one, so the same number means the same
     * stage (none, starting, started, stopping, stopped, fail) in both enums.
     */
    public enum AoqVideoDeviceStateCode {
        /**
         * Initial state
         */
        AoqVideoDeviceNone(0),
        /**
         * Starting video capture
         */
        AoqVideoDeviceCaptureStarting(1),
        /**
         * Video capture started successfully
         */
        AoqVideoDeviceCaptureStarted(2),
        /**
         * Stopping video capture
         */
        AoqVideoDeviceCaptureStopping(3),
        /**
         * Video capture stopped
         */
        AoqVideoDeviceCaptureStopped(4),
        /**
         * Failed to start video capture
         */
        AoqVideoDeviceCaptureFail(5);
        /**
         * The number sent across the SDK boundary is fixed by the constructor argument, not by
         * ordinal(). Reordering or inserting constants does not change existing numbers, but
         * editing an argument does.
         */
        private final int value;

        AoqVideoDeviceStateCode(int value) {
            this.value = value;
        }

        /**
         * fromValue does a linear search over values() and never throws. Any number not listed,
         * including a negative one, maps to AoqVideoDeviceNone, so an unknown state from the
         * engine reads as the initial state.
         */
        public static AoqVideoDeviceStateCode fromValue(int value) {
            for (AoqVideoDeviceStateCode state : values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            return AoqVideoDeviceNone;
        }

        /**
         * The values are distinct, so fromValue(s.getValue()) returns s for every constant.
         */
        public int getValue() {
            return value;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////Screen Capture///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public enum AoqScreenCaptureStateCode {
        /**
         * Initial state
         */
        AoqScreenCaptureNone(0),
        /**
         * Starting screen capture
         */
        AoqScreenCaptureStarting(1),
        /**
         * Screen capture started successfully
         */
        AoqScreenCaptureStarted(2),
        /**
         * Stopping screen capture
         */
        AoqScreenCaptureStopping(3),
        /**
         * Screen capture stopped
         */
        AoqScreenCaptureStopped(4),
        /**
         * Failed to start screen capture
         */
        AoqScreenCaptureFail(5);
        private final int value;

        AoqScreenCaptureStateCode(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqScreenCaptureNone.
         */
        public static AoqScreenCaptureStateCode fromValue(int value) {
            for (AoqScreenCaptureStateCode state : values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            return AoqScreenCaptureNone;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Camera direction
     */
    public enum AoqCameraDirection {
        /**
         * Front camera
         */
        AoqCameraDirectionFront(0),

        /**
         * Rear camera
         */
        AoqCameraDirectionBack(1);
        private final int value;

        AoqCameraDirection(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to the front camera. For example, fromValue(2) returns
         * AoqCameraDirectionFront, not an error.
         */
        public static AoqCameraDirection fromValue(int value) {
            for (AoqCameraDirection direction : values()) {
                if (direction.getValue() == value) {
                    return direction;
                }
            }
            return AoqCameraDirectionFront;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqOrientationMode {
        /**
         * Automatic orientation
         */
        AoqOrientationModeAuto(0),

        /**
         * Portrait
         */
        AoqOrientationModePortrait(1),

        /**
         * Landscape
         */
        AoqOrientationModeLandscape(2);
        private final int value;

        AoqOrientationMode(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqOrientationModeAuto.
         */
        public static AoqOrientationMode fromValue(int value) {
            for (AoqOrientationMode mode : values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return AoqOrientationModeAuto;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqMirrorMode {
        /**
         * Disabled
         */
        AoqMirrorModeDisabled(0),

        /**
         * Enabled
         */
        AoqMirrorModeEnabled(1);
        private final int value;

        AoqMirrorMode(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqMirrorModeDisabled, so an unknown value never turns
         * mirroring on.
         */
        public static AoqMirrorMode fromValue(int value) {
            for (AoqMirrorMode mode : values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return AoqMirrorModeDisabled;
        }

        public int getValue() {
            return value;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////Video View//////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Video rendering canvas
     */
    public static class AoqVideoCanvas {
        /**
         * Rendering view
         */
        @Nullable
        public View view;
        /**
         * Rendering mode, default is AoqRenderModeAuto
         */
        public AoqRenderMode renderMode = AoqRenderMode.AoqRenderModeAuto;
    }

    /**
     * Video rendering mode
     */
    public enum AoqRenderMode {
        /**
         * Automatic mode
         */
        AoqRenderModeAuto(0),

        /**
         * Stretch content to fit the renderer, aspect ratio not preserved
         */
        AoqRenderModeStretch(1),

        /**
         * Fill mode
         */
        AoqRenderModeFill(2),

        /**
         * Crop mode, the portion exceeding the renderer is cropped
         */
        AoqRenderModeCrop(3);
        private final int value;

        AoqRenderMode(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqRenderModeAuto.
         */
        public static AoqRenderMode fromValue(int value) {
            for (AoqRenderMode mode : values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return AoqRenderModeAuto;
        }

        public int getValue() {
            return value;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////Video Frame//////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Video frame
     */
    public static class AoqVideoFrame {
        /**
         * Video data format
         */
        public AoqVideoPixelFormat format = AoqVideoPixelFormat.AoqVideoPixelFormatUnknown;
        /**
         * Timestamp (platform-specific)
         */
        public long timeStamp;
        /**
         * Width
         */
        public int width;
        /**
         * Height
         */
        public int height;

        // -------------------------
        // Below is byte data parameters
        // -------------------------
        /**
         * Y stride (for I420 format)
         */
        public int strideY;
        /**
         * U stride (for I420 format)
         */
        public int strideU;
        /**
         * V stride (for I420 format)
         */
        public int strideV;
        /**
         * Data pointer
         */
        @Nullable
        public byte[] data;
        /**
         * Y data pointer (for I420 format)
         */
        @Nullable
        public byte[] dataY;
        /**
         * U data pointer (for I420 format)
         */
        @Nullable
        public byte[] dataU;
        /**
         * V data pointer (for I420 format)
         */
        @Nullable
        public byte[] dataV;

        // -------------------------
        // Below is hardware-accelerated texture parameters
        // -------------------------
        /**
         * Texture ID (when pixelFormat is AoqVideoPixelFormatTexture2D/AoqVideoPixelFormatTextureOES)
         */
        public int textureId;
        /**
         * OpenGL texture matrix transform info (when pixelFormat is a texture format)
         */
        @Nullable
        public float[] transformMatrix;

        /**
         * This belongs with the texture fields above. It is Nullable and has no initializer, so it
         * is null unless the caller sets it; byte-data frames can leave it unset.
         */
        @Nullable
        public EGLContext eglContext;
    }

    /**
     * Video frame data delivered through buffers
     */
    public static class AoqVideoFrameData {
        /**
         * Video data format
         */
        public AoqVideoPixelFormat format = AoqVideoPixelFormat.AoqVideoPixelFormatUnknown;
        /**
         * Timestamp (platform-specific)
         */
        public long timeStamp;
        /**
         * Width
         */
        public int width;
        /**
         * Height
         */
        public int height;
        /**
         * Y stride (for I420 format)
         */
        public int strideY;
        /**
         * U stride (for I420 format)
         */
        public int strideU;
        /**
         * V stride (for I420 format)
         */
        public int strideV;
        /**
         * Data buffer
         */
        @Nullable
        public ByteBuffer data;
        /**
         * Y data buffer (for I420 format)
         */
        @Nullable
        public ByteBuffer dataY;
        /**
         * U data buffer (for I420 format)
         */
        @Nullable
        public ByteBuffer dataU;
        /**
         * V data buffer (for I420 format)
         */
        @Nullable
        public ByteBuffer dataV;
        /**
         * Texture ID (when pixelFormat is AoqVideoPixelFormatTexture2D/AoqVideoPixelFormatTextureOES)
         */
        public int textureId;
        /**
         * OpenGL texture matrix transform info (when pixelFormat is a texture format)
         */
        @Nullable
        public float[] transformMatrix;
    }

    /**
     * Video encoded frame
     */
    public static class AoqVideoEncodedFrame {
        /**
         * Video codec type
         */
        public AoqVideoCodecType codec = AoqVideoCodecType.AoqVideoCodecTypeJPEG;
        /**
         * Timestamp (platform-specific)
         */
        public long timeStamp;
        /**
         * Width
         */
        public int width;
        /**
         * Height
         */
        public int height;
        /**
         * Data pointer
         */
        @Nullable
        public byte[] data;
    }

    /**
     * Video codec type of encoded frames
     */
    public enum AoqVideoCodecType {
        /**
         * jpeg
         */
        AoqVideoCodecTypeJPEG(0);
        /**
         * This numbering is separate from AoqEncoderType. JPEG is 0 here but
         * AoqEncoderTypeVideoJpeg is 4 there, so never pass one enum's getValue() to the other's
         * fromValue.
         */
        private final int value;

        AoqVideoCodecType(int value) {
            this.value = value;
        }

        /**
         * With only one constant, every input, listed or not, returns AoqVideoCodecTypeJPEG.
         */
        public static AoqVideoCodecType fromValue(int value) {
            for (AoqVideoCodecType codecType : values()) {
                if (codecType.getValue() == value) {
                    return codecType;
                }
            }
            return AoqVideoCodecTypeJPEG;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Video pixel data formats supported by the engine
     */
    public enum AoqVideoPixelFormat {
        /**
         * Unknown
         */
        AoqVideoPixelFormatUnknown(0),
        /**
         * i420
         */
        AoqVideoPixelFormatI420(1),
        /**
         * NV12
         */
        AoqVideoPixelFormatNV12(2),
        /**
         * NV21
         */
        AoqVideoPixelFormatNV21(3),
        /**
         * BGRA
         */
        AoqVideoPixelFormatBGRA(4),
        /**
         * RGBA
         */
        AoqVideoPixelFormatRGBA(5),
        /**
         * OES texture (only for Android)
         */
        AoqVideoPixelFormatTextureOES(7),
        /**
         * 2D texture (only for Android)
         */
        AoqVideoPixelFormatTexture2D(8);
        /**
         * Value 6 is not assigned, so fromValue(6) returns AoqVideoPixelFormatUnknown. Do not
         * renumber the texture formats 7 and 8 to close the gap, because the stored numbers, not
         * the declaration order, are what fromValue matches.
         */
        private final int value;

        AoqVideoPixelFormat(int value) {
            this.value = value;
        }

        public static AoqVideoPixelFormat fromValue(int value) {
            for (AoqVideoPixelFormat format : values()) {
                if (format.getValue() == value) {
                    return format;
                }
            }
            return AoqVideoPixelFormatUnknown;
        }

        public int getValue() {
            return value;
        }
    }

    //Video observation parameters
    public static class AoqVideoObserverConfig {
        /**
         * Valid track types
         * <p>
         * Note: The same track does not support configuring two different video observer parameters
         */
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeVideo;
        /**
         * Video data format
         * Video data format delivered by the callback
         */
        public AoqVideoPixelFormat format = AoqVideoPixelFormat.AoqVideoPixelFormatI420;
        /**
         * Frame size alignment for the callback, default is AoqVideoObserverAlignmentDefault
         */
        public AoqVideoObserverAlignment alignment = AoqVideoObserverAlignment.AoqVideoObserverAlignmentDefault;
        /**
         * The read/write property of the video frame callback
         */
        public AoqVideoObserverMode mode = AoqVideoObserverMode.AoqVideoObserverModeReadOnly;
        /**
         * Whether to actively mirror the video frame
         */
        public boolean mirrorApplied = false;
    }

    //Video observation source
    public enum AoqVideoSource {
        /**
         * Video captured camera raw data
         */
        AoqVideoSourceCaptured(0),

        /**
         * Video data before video encoding
         */
        AoqVideoSourcePreEncode(1),

        /**
         * Video received remote user data
         */
        AoqVideoSourceRemote(2);
        private final int value;

        AoqVideoSource(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqVideoSourceCaptured.
         */
        public static AoqVideoSource fromValue(int value) {
            for (AoqVideoSource source : values()) {
                if (source.getValue() == value) {
                    return source;
                }
            }
            return AoqVideoSourceCaptured;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * ReadOnly is 0, is the default in AoqVideoObserverConfig, and is the fromValue fallback. An
     * unknown mode therefore never becomes ReadWrite.
     */
    public enum AoqVideoObserverMode {
        AoqVideoObserverModeReadOnly(0),
        AoqVideoObserverModeReadWrite(1);
        private final int value;

        AoqVideoObserverMode(int value) {
            this.value = value;
        }

        public static AoqVideoObserverMode fromValue(int value) {
            for (AoqVideoObserverMode mode : values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return AoqVideoObserverModeReadOnly;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The stored value is an index, not the alignment: AoqVideoObserverAlignment4 has value 2 and
     * AoqVideoObserverAlignment16 has value 4. Never use getValue() as the multiple to round to.
     */
    public enum AoqVideoObserverAlignment {
        /**
         * Uses the internal default alignment setting for the video source
         */
        AoqVideoObserverAlignmentDefault(0),

        /**
         * Ensures the width and height of the frame are aligned to an even number
         */
        AoqVideoObserverAlignmentEven(1),

        /**
         * Ensures the width and height of the frame are aligned to a multiple of 4
         */
        AoqVideoObserverAlignment4(2),

        /**
         * Ensures the width and height of the frame are aligned to a multiple of 8
         */
        AoqVideoObserverAlignment8(3),

        /**
         * Ensures the width and height of the frame are aligned to a multiple of 16
         */
        AoqVideoObserverAlignment16(4);
        private final int value;

        AoqVideoObserverAlignment(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqVideoObserverAlignmentDefault.
         */
        public static AoqVideoObserverAlignment fromValue(int value) {
            for (AoqVideoObserverAlignment alignment : values()) {
                if (alignment.getValue() == value) {
                    return alignment;
                }
            }
            return AoqVideoObserverAlignmentDefault;
        }

        public int getValue() {
            return value;
        }
    }

    //Audio observation parameters
    public static class AoqAudioObserverConfig {
        /**
         * Desired sample rate
         * Sample rate of the callback
         */
        public int sampleRate = 48000;
        /**
         * Desired number of channels
         * Number of channels delivered by the callback
         */
        public int channels = 1;
        /**
         * Observer mode, default is AoqAudioObserverModeReadOnly
         */
        public AoqAudioObserverMode mode = AoqAudioObserverMode.AoqAudioObserverModeReadOnly;
    }

    /**
     * ReadOnly is 0, is the default in AoqAudioObserverConfig, and is the fromValue fallback. An
     * unknown mode therefore never becomes ReadWrite.
     */
    public enum AoqAudioObserverMode {
        AoqAudioObserverModeReadOnly(0),
        AoqAudioObserverModeReadWrite(1);
        private final int value;

        AoqAudioObserverMode(int value) {
            this.value = value;
        }

        public static AoqAudioObserverMode fromValue(int value) {
            for (AoqAudioObserverMode mode : values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return AoqAudioObserverModeReadOnly;
        }

        public int getValue() {
            return value;
        }
    }

    //Audio observation source
    public enum AoqAudioSource {
        /**
         * Microphone collection audio data
         */
        AoqAudioSourceCaptured(0),

        /**
         * Processed audio data collected by the microphone
         */
        AoqAudioSourceProcessCaptured(1),

        /**
         * Audio data before publishing
         */
        AoqAudioSourcePublish(2),

        /**
         * Audio data from playback
         */
        AoqAudioSourcePlayback(3);
        private final int value;

        AoqAudioSource(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqAudioSourceCaptured.
         */
        public static AoqAudioSource fromValue(int value) {
            for (AoqAudioSource source : values()) {
                if (source.getValue() == value) {
                    return source;
                }
            }
            return AoqAudioSourceCaptured;
        }

        public int getValue() {
            return value;
        }
    }

    //Audio frame
    public static class AoqAudioFrameData {
        /**
         * Data pointer
         */
        @Nullable
        public byte[] dataPtr;
        /**
         * Data size (dataPtr size)
         */
        public int dataSize = 0;
        /**
         * Number of samples
         */
        public int numOfSamples = 0;
        /**
         * Bytes per sample
         */
        public int bytesPerSample = 0;
        /**
         * Number of channels
         */
        public int numOfChannels = 0;
        /**
         * Samples per second
         */
        public int samplesPerSec = 0;
        /**
         * Push sequence number
         */
        public int pushSequence = 0;
        /**
         * Timestamp
         */
        public long timeStamp = 0;
        /**
         * Whether to automatically generate mute data, default is false
         */
        public boolean autoGenMute = false;
    }

    /**
     * Local audio volume indication configuration
     */
    public static class AoqAudioVolumeIndicationConfig {
        /**
         * Callback interval in milliseconds
         */
        public int interval = 300;
        /**
         * Smoothing factor: the number of recent measurements the reported volume is averaged over
         */
        public int smooth = 3;
        /**
         * Whether to report if the local user is speaking
         */
        public boolean reportSpeech = true;
    }

    /**
     * Local audio volume
     */
    public static class AoqAudioVolume {
        /**
         * Volume, from 0 to 255
         */
        public int volume = 0;
        /**
         * Whether the local user is speaking
         */
        public boolean isSpeech = false;
    }

    /**
     * Both volumes start at 100, inside the [0, 400] range stated for
     * setAudioExternalStreamVolume. For example, maxBufferDuration 1000 ms at 48000 Hz mono holds
     * 48,000 samples, which is 96,000 bytes if each sample is 16-bit. Stereo doubles both figures.
     */
    public static class AoqAudioExternalStreamConfig {
        /**
         * Number of channels, supports 1 (mono), 2 (stereo)
         */
        public int channels = 1;
        /**
         * Sample rate for push data, default 48kHz
         */
        public int sampleRate = 48000;
        /**
         * Local playback volume
         * Default is 100 (no amplification)
         */
        public int playoutVolume = 100;
        /**
         * Local publish volume
         * Default is 100 (no amplification)
         */
        public int publishVolume = 100;
        /**
         * Track type
         */
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeAudio;
        /**
         * Encoding type
         */
        public AoqEncoderType codecType = AoqEncoderType.AoqEncoderTypeAudioPCM;
        /**
         * Maximum buffer duration (ms), default is 1000ms
         */
        public int maxBufferDuration = 1000;
        /**
         * Whether to enable 3A, may reduce performance
         */
        public boolean enable3A = false;
    }

    /**
     * Any number not listed maps to AoqAudioExternalStreamToggleNormal, so an unknown value never
     * pauses the stream.
     */
    public enum AoqAudioExternalStreamToggle {
        /**
         * Normal state
         */
        AoqAudioExternalStreamToggleNormal(0),
        /**
         * Pause playback and publish
         */
        AoqAudioExternalStreamTogglePause(1);
        private final int value;

        AoqAudioExternalStreamToggle(int value) {
            this.value = value;
        }

        public static AoqAudioExternalStreamToggle fromValue(int value) {
            for (AoqAudioExternalStreamToggle toggle : values()) {
                if (toggle.getValue() == value) {
                    return toggle;
                }
            }
            return AoqAudioExternalStreamToggleNormal;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Several methods above take the direction as a plain int rather than this enum. getValue()
     * yields 0 for publish and 1 for playout.
     */
    public enum AoqAudioStreamDirection {
        /**
         * Publish config
         */
        AoqAudioStreamPublish(0),
        /**
         * Playout config
         */
        AoqAudioStreamPlayout(1);
        private final int value;

        AoqAudioStreamDirection(int value) {
            this.value = value;
        }

        public static AoqAudioStreamDirection fromValue(int value) {
            for (AoqAudioStreamDirection direction : values()) {
                if (direction.getValue() == value) {
                    return direction;
                }
            }
            // Any number not listed maps to AoqAudioStreamPublish.
            return AoqAudioStreamPublish;
        }

        public int getValue() {
            return value;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////Audio Player//////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public static class AoqAudioFileMixConfig {
        /**
         * Audio file name
         */
        @NonNull
        public String fileName = "";
        /**
         * Playback times, -1 for loop
         */
        public int cycles = -1;
        /**
         * Playback start position (milliseconds)
         * Default is 0
         */
        public long startPosMs = 0;
        /**
         * Local publish volume
         * Default is 100 (no amplification)
         */
        public int publishVolume = 100;
        /**
         * Local playback volume
         * Default is 100 (no amplification)
         */
        public int playoutVolume = 100;
    }

    /**
     * errorCode keeps AoqAudioFileNoError unless it is set, so read it only after checking that
     * stateCode is AoqAudioFileFailed.
     */
    public static class AoqAudioFileState {
        /**
         * Audio file name
         */
        public String fileId = "";
        /**
         * Operation status code
         */
        public AoqAudioFileStateCode stateCode = AoqAudioFileStateCode.AoqAudioFileNone;
        /**
         * Error code, relevant when stateCode is AoqAudioFileFailed
         */
        public AoqAudioFileErrorCode errorCode = AoqAudioFileErrorCode.AoqAudioFileNoError;
    }

    /**
     * Values run 0 to 8 with no gaps, and AoqAudioFileFailed is 8.
     */
    public enum AoqAudioFileStateCode {
        /**
         * Initial state
         */
        AoqAudioFileNone(0),
        /**
         * Started playing
         */
        AoqAudioFileStarted(1),
        /**
         * Stopped playing
         */
        AoqAudioFileStopped(2),
        /**
         * Paused playing
         */
        AoqAudioFilePaused(3),
        /**
         * Resumed playing
         */
        AoqAudioFileResumed(4),
        /**
         * End of file playback
         */
        AoqAudioFileEnded(5),
        /**
         * Buffering started
         */
        AoqAudioFileBuffering(6),
        /**
         * Buffering ended
         */
        AoqAudioFileBufferingEnd(7),
        /**
         * Failed
         */
        AoqAudioFileFailed(8);
        private final int value;

        AoqAudioFileStateCode(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqAudioFileNone.
         */
        public static AoqAudioFileStateCode fromValue(int value) {
            for (AoqAudioFileStateCode state : values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            return AoqAudioFileNone;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqAudioFileErrorCode {
        /**
         * No error
         */
        AoqAudioFileNoError(0),
        /**
         * Failed to open the file
         */
        AoqAudioFileOpenFailed(1),
        /**
         * Failed to decode the file
         */
        AoqAudioFileDecodeFailed(2);
        private final int value;

        AoqAudioFileErrorCode(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqAudioFileNoError. Always check stateCode rather than
         * relying on this value alone.
         */
        public static AoqAudioFileErrorCode fromValue(int value) {
            for (AoqAudioFileErrorCode code : values()) {
                if (code.getValue() == value) {
                    return code;
                }
            }
            return AoqAudioFileNoError;
        }

        public int getValue() {
            return value;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////Engine Creation Configuration///////////////
    ///////////////////////////////////////////////////////////////////////////

    public static class AoqCreateConfig {
        /**
         * Work directory path
         */
        public String workDir = "";

        /**
         * External extras config, set according to rules
         */
        public String extras = "";

        /**
         * If true, enables Bluetooth SCO mode
         */
        public boolean isBTScoMode = false;

        /**
         * Whether to enable audio dump
         */
        public boolean enableDumpAudio = false;

        /**
         * Maximum encoded video frame size in bytes, default is 190KB (0x2F800)
         */
        public int maxEncodedVideoFrameBytes = 0x2F800;

        /**
         * Whether to drop video frames that exceed the maximum size
         */
        public boolean enableDropOversizedVideoFrame = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////Data Message Statistics/////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public static class AoqDataMsgPublishStats {
        /**
         * Publish and subscribe data stats have identical fields but are separate types. The track
         * type defaults to AoqTrackTypeData.
         */
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeData;
        public int bitrate = 0;
        /**
         * bytes is a long, so a total above Integer.MAX_VALUE (2,147,483,647) still fits. At 500
         * kbps (62,500 bytes per second) an int would reach that limit after about 34,360 seconds,
         * roughly 9.5 hours.
         */
        public long bytes = 0;
    }

    public static class AoqDataMsgSubscribeStats {
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeData;
        public int bitrate = 0;
        public long bytes = 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////Audio Device///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public static class AoqAudioDeviceState {
        /**
         * Device state
         */
        public AoqAudioDeviceStateCode state = AoqAudioDeviceStateCode.AoqAudioDeviceNone;
        /**
         * Error code when state is AoqAudioDeviceRecordFail or AoqAudioDevicePlayFail
         */
        public int reason = 0;
    }

    /**
     * Wired headsets are split by microphone: value 1 has one and value 3 has none. Bluetooth is
     * split into 6 and 7. Any number not listed maps to AoqAudioDeviceRouteDefault.
     */
    public enum AoqAudioDeviceRouteType {
        /**
         * Default
         */
        AoqAudioDeviceRouteDefault(0),
        /**
         * With microphone wired headset
         */
        AoqAudioDeviceRouteHeadset(1),
        /**
         * Earpiece
         */
        AoqAudioDeviceRouteEarpiece(2),
        /**
         * Without microphone wired headset
         */
        AoqAudioDeviceRouteHeadsetNoMic(3),
        /**
         * Loudspeaker
         */
        AoqAudioDeviceRouteSpeakerPhone(4),
        /**
         * USB audio device
         */
        AoqAudioDeviceRouteUsb(5),
        /**
         * Bluetooth device connected via HFP protocol
         */
        AoqAudioDeviceRouteBluetooth(6),
        /**
         * Bluetooth device connected via A2DP protocol
         */
        AoqAudioDeviceRouteBluetoothA2dp(7);
        private final int value;

        AoqAudioDeviceRouteType(int value) {
            this.value = value;
        }

        public static AoqAudioDeviceRouteType fromValue(int value) {
            for (AoqAudioDeviceRouteType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return AoqAudioDeviceRouteDefault;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values 1 to 5 cover recording and 6 to 10 cover playback. Each block runs starting, started,
     * stopping, stopped, fail, and 0 is shared by both. For example, playback-started (7) is
     * recording-started (2) plus 5.
     */
    public enum AoqAudioDeviceStateCode {
        /**
         * Initial state
         */
        AoqAudioDeviceNone(0),
        /**
         * Starting audio capture
         */
        AoqAudioDeviceRecordStarting(1),
        /**
         * Audio capture started successfully
         */
        AoqAudioDeviceRecordStarted(2),
        /**
         * Stopping audio capture
         */
        AoqAudioDeviceRecordStopping(3),
        /**
         * Audio capture stopped
         */
        AoqAudioDeviceRecordStopped(4),
        /**
         * Failed to start audio capture
         */
        AoqAudioDeviceRecordFail(5),
        /**
         * Starting audio playback
         */
        AoqAudioDevicePlayStarting(6),
        /**
         * Audio playback started successfully
         */
        AoqAudioDevicePlayStarted(7),
        /**
         * Stopping audio playback
         */
        AoqAudioDevicePlayStopping(8),
        /**
         * Audio playback stopped
         */
        AoqAudioDevicePlayStopped(9),
        /**
         * Failed to start audio playback
         */
        AoqAudioDevicePlayFail(10);
        private final int value;

        AoqAudioDeviceStateCode(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqAudioDeviceNone, so an unknown device state reads as
         * the initial state.
         */
        public static AoqAudioDeviceStateCode fromValue(int value) {
            for (AoqAudioDeviceStateCode state : values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            return AoqAudioDeviceNone;
        }

        public int getValue() {
            return value;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////Statistics/////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public static class AoqAudioPublishStats {
        /**
         * The trackType default is Audio. bytes is a long for the same range reason as in the data
         * stats.
         */
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeAudio;
        public int bitrate = 0;
        public long bytes = 0;
        public int encodeVolume = 0;
    }

    /**
     * The trackType default is Video. bytes is a long, and the frame rate is a plain int.
     */
    public static class AoqVideoPublishStats {
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeVideo;
        public int bitrate = 0;
        public long bytes = 0;
        public int encodeFps = 0;
    }

    public static class AoqAudioSubscribeStats {
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeAudio;
        public int bitrate = 0;
        public long bytes = 0;
        public int playVolume = 0;
    }

    /**
     * Decode and render rates are reported separately, so they can differ for the same track.
     */
    public static class AoqVideoSubscribeStats {
        public AoqTrackType trackType = AoqTrackType.AoqTrackTypeVideo;
        public int bitrate = 0;
        public long bytes = 0;
        public int decodeFps = 0;
        public int renderFps = 0;
    }

    public static class AoqNetworkStats {
        public int sendBitrate = 0;
        public long sendBytes = 0;
        public int recvBitrate = 0;
        public long recvBytes = 0;
        public int loss = 0;
        public int rtt = 0;
    }

    /**
     * Every field is Nullable and has no initializer, so each array and networkStats is null
     * unless filled in. A consumer must check for null before iterating, not just check for an
     * empty array.
     */
    public static class AoqStats {
        @Nullable
        public AoqAudioPublishStats[] audioPublishStats;
        @Nullable
        public AoqVideoPublishStats[] videoPublishStats;
        @Nullable
        public AoqAudioSubscribeStats[] audioSubscribeStats;
        @Nullable
        public AoqVideoSubscribeStats[] videoSubscribeStats;
        @Nullable
        public AoqNetworkStats networkStats;
        @Nullable
        public AoqDataMsgPublishStats[] dataMsgPublishStats;
        @Nullable
        public AoqDataMsgSubscribeStats[] dataMsgSubscribeStats;
    }

    // Connection status
    public enum AoqConnectionStatus {
        /**
         * Disconnected from the business side
         */
        AoqConnectionStatusDisconnected(0),

        /**
         * Attempting to connect to the business side
         */
        AoqConnectionStatusConnecting(1),

        /**
         * Successfully connected to the business side
         */
        AoqConnectionStatusConnected(2),

        /**
         * Connection failed
         */
        AoqConnectionStatusFailed(3);
        private final int value;

        AoqConnectionStatus(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqConnectionStatusDisconnected, so an unknown status
         * reads as not connected rather than as failed.
         */
        public static AoqConnectionStatus fromValue(int value) {
            for (AoqConnectionStatus status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return AoqConnectionStatusDisconnected;
        }

        public int getValue() {
            return value;
        }
    }

    // Encoder type
    public enum AoqEncoderType {
        /**
         * Unknown
         */
        AoqEncoderTypeUnknown(0),

        /**
         * PCM encoding for audio
         */
        AoqEncoderTypeAudioPCM(1),

        /**
         * Opus encoding for audio
         */
        AoqEncoderTypeAudioOpus(2),

        /**
         * H264 encoding for video
         */
        AoqEncoderTypeVideoH264(3),

        /**
         * Jpeg encoding for video
         */
        AoqEncoderTypeVideoJpeg(4),

        /**
         * Text data
         */
        AoqEncoderTypeDataText(5);
        /**
         * Audio, video and data codecs share one numbering, with 0 as Unknown. Any number not
         * listed maps to AoqEncoderTypeUnknown.
         */
        private final int value;

        AoqEncoderType(int value) {
            this.value = value;
        }

        public static AoqEncoderType fromValue(int value) {
            for (AoqEncoderType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return AoqEncoderTypeUnknown;
        }

        public int getValue() {
            return value;
        }
    }

    // Track mode (segment or stream storage)
    public enum AoqTrackMode {
        /**
         * Segment storage
         */
        AoqTrackModeSegment(0),

        /**
         * Stream storage
         */
        AoqTrackModeStream(1);
        private final int value;

        AoqTrackMode(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqTrackModeSegment.
         */
        public static AoqTrackMode fromValue(int value) {
            for (AoqTrackMode mode : values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return AoqTrackModeSegment;
        }

        public int getValue() {
            return value;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////Common//////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    // Track type
    public enum AoqTrackType {
        /**
         * Audio track
         */
        AoqTrackTypeAudio(0),

        /**
         * Video track
         */
        AoqTrackTypeVideo(1),

        /**
         * Data track
         */
        AoqTrackTypeData(2),

        /**
         * Screen sharing track
         */
        AoqTrackTypeScreen(3);
        /**
         * Data is 2 and Screen is 3. These numbers do not follow the order of the media kinds used
         * elsewhere.
         */
        private final int value;

        AoqTrackType(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqTrackTypeAudio, so an unknown track type is treated as
         * the audio track.
         */
        public static AoqTrackType fromValue(int value) {
            for (AoqTrackType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return AoqTrackTypeAudio;
        }

        public int getValue() {
            return value;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////Error Codes/////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    // Error codes
    public enum AoqErrorCode {
        /**
         * No error
         */
        AoqECOK(0),

        /**
         * Parameter invalid
         */
        AoqECParamInvalid(1),

        /**
         * State invalid
         */
        AoqECStateInvalid(2),

        /**
         * Not supported
         */
        AoqECUnSupport(3),

        /**
         * Audio error
         */
        AoqECAudio(100),

        /**
         * External buffer full
         */
        AoqECAudioExternalBufferFull(110),

        /**
         * Audio device error
         */
        AoqECAudioDevice(120),

        /**
         * Microphone recording permission not granted
         */
        AoqECAudioDeviceRecordingAuthFailed(121),

        /**
         * Microphone recording occupied
         */
        AoqECAudioDeviceRecordingOccupied(122),

        /**
         * Cannot start microphone recording in background
         */
        AoqECAudioDeviceRecordingBackgroundStart(123),

        /**
         * Failed to start microphone recording
         */
        AoqECAudioDeviceRecordingStartFail(124),

        /**
         * Speaker playback occupied
         */
        AoqECAudioDevicePlayoutOccupied(125),

        /**
         * Cannot start playback in background
         */
        AoqECAudioDevicePlayoutBackgroundStart(126),

        /**
         * Failed to start speaker playback
         */
        AoqECAudioDevicePlayoutStartFail(127),

        /**
         * Cannot enable earpiece mode in non-VoIP mode
         */
        AoqECAudioDeviceEarpieceRequiresVoipMode(128),

        /**
         * Video error
         */
        AoqECVideo(200),


        /**
         * External buffer full
         */
        AoqECVideoExternalBufferFull(210),

        /**
         * External capture not enabled
         */
        AoqECVideoExternalCaptureNotEnabled(211),

        /**
         * External encoder not enabled
         */
        AoqECVideoExternalEncoderNotEnabled(212),

        /**
         * Video device error
         */
        AoqECVideoDevice(220),

        /**
         * Failed to open camera
         */
        AoqECVideoDeviceCameraOpenFail(221),

        /**
         * Camera permission not granted
         */
        AoqECVideoDeviceCameraAuthFailed(222),

        /**
         * Camera is occupied
         */
        AoqECVideoDeviceCameraOccupied(223),

        /**
         * Camera running error
         */
        AoqECVideoDeviceCameraRunningError(224),

        /**
         * Video codec error
         */
        AoqECVideoCodec(230),

        /**
         * Failed to create encoder
         */
        AoqECVideoCodecEncoderInitFail(231),

        /**
         * Video rendering error
         */
        AoqECVideoRender(240),

        /**
         * Failed to create renderer
         */
        AoqECVideoRenderCreateFail(241),

        /**
         * Rendering error
         */
        AoqECVideoRenderDrawError(242),


        /**
         * Screen capture error
         */
        AoqECScreen(300),

        /**
         * Screen sharing permission not granted
         */
        AoqECScreenAuthFailed(310),

        /**
         * Screen sharing failed to start
         */
        AoqECScreenStartFailed(311);
        /**
         * Codes are grouped by hundreds: 0 to 3 are general, 1xx audio, 2xx video and 3xx screen.
         * Inside a group, a round tens value names the subsystem and the following numbers are its
         * specific cases. For example, 124 falls in the audio block (124 / 100 = 1) and the 120
         * device subgroup.
         */
        private final int value;

        AoqErrorCode(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqECOK, which is also the success code. An error value
         * added on the engine side but not here will read as "no error", so keep this list in step
         * with the codes the engine returns.
         */
        public static AoqErrorCode fromValue(int value) {
            for (AoqErrorCode code : values()) {
                if (code.getValue() == value) {
                    return code;
                }
            }
            return AoqECOK;
        }

        public int getValue() {
            return value;
        }
    }

    // Warning codes
    public enum AoqWarningCode {
        /**
         * No warning
         */
        AoqWCOK(0),

        /**
         * Audio warning
         */
        AoqWCAudio(100),

        /**
         * Audio howling warning
         */
        AoqWCAudioHowling(101),

        /**
         * Audio device warning
         */
        AoqWCAudioDevice(120),

        /**
         * Error enumerating microphones
         */
        AoqWCAudioDeviceMicEnumerateError(121),

        /**
         * Microphone recording start timeout
         */
        AoqWCAudioDeviceMicStartTimeout(122),

        /**
         * Microphone recording error when recording
         */
        AoqWCAudioDeviceRecordingError(123),

        /**
         * Error enumerating speakers
         */
        AoqWCAudioDeviceSpeakerEnumerateError(124),

        /**
         * Speaker playback start timeout
         */
        AoqWCAudioDeviceSpeakerStartTimeout(125),

        /**
         * Error during playback
         */
        AoqWCAudioDevicePlayoutError(126),

        /**
         * Video warning
         */
        AoqWCVideo(200),

        /**
         * Error enumerating cameras
         */
        AoqWCVideoCameraEnumerateError(201),

        /**
         * Video encoder switched
         */
        AoqWCVideoEncoderSwitched(202),

        /**
         * Video rendering downgraded
         */
        AoqWCVideoRenderDowngrade(203);


        /**
         * The same numbers mean different things here and in AoqErrorCode. For example, 121 is a
         * recording-permission error there but a microphone enumeration warning here, so decode a
         * raw int only with the enum of the callback that delivered it. Warnings use the same
         * hundreds grouping (1xx audio, 2xx video) and have no 3xx group.
         */
        private final int value;

        AoqWarningCode(int value) {
            this.value = value;
        }

        /**
         * Any number not listed maps to AoqWCOK, so an unknown warning reads as no warning.
         */
        public static AoqWarningCode fromValue(int value) {
            for (AoqWarningCode code : values()) {
                if (code.getValue() == value) {
                    return code;
                }
            }
            return AoqWCOK;
        }

        public int getValue() {
            return value;
        }
    }
}
