package com.alibaba.aoq.clientsdk;

import androidx.annotation.NonNull;

public abstract class AoqClientListener {
    /**
     * @if English
     * Get the callback that an error occurred during the SDK runtime.
     *
     * @param errorCode Error code, AoqError error code.
     * @param message Error message.
     * @endif
     * @if Chinese
     * 获取 SDK 运行时出错的回调。
     *
     * @param errorCode 错误码，参看 {@link AoqError}
     * @param message 错误信息
     * @endif
     */
    public void onError(int errorCode, String message) { }

    /**
     * @if English
     * 【Client】Warnings occurred during the SDK runtime.
     *
     * @param warningCode Warning code, AoqWarning warning code.
     * @param message see {@link AoqWarning}.
     * @endif
     * @if Chinese
     * 【Client】SDK 运行时出现了警告。
     *
     * @param warningCode Warning code, AoqWarning warning code.
     * @param message .see {@link AoqWarning}
     * @endif
     */
    public void onWarning(int warningCode, String message) { }

    /**
     * @if English
     * [Client]Audio device state changes.
     * @param state Audio device state.
     * @endif
     * @if Chinese
     * 【Client】音频设备状态改变。
     * @param state 音频设备状态。
     * @endif
     */
    public void onAudioDeviceStateChanged(@NonNull AoqClientEngine.AoqAudioDeviceState state) {};

    /**
     * @if English
     *
     * 【Client】Audio device routing has changed.
     *
     * @param routing Current audio routing.
     * @endif
     * @if Chinese
     *
     * 【Client】音频设备的路由发生改变。
     *
     * @param routing 当前音频路由。
     * @endif
     */
    public void onAudioDeviceRouteChanged(int routing) { }

    /**
     * @if English
     *
     * [Client] The audio device enters or exits the interrupted state.
     * @param interrupted true Enter interrupts state. False exits the interruption state.
     * @endif
     * @if Chinese
     *
     * 【Client】音频设备进入或退出中断状态。
     * @param interrupted true表示进入中断状态。false表示退出中断状态。
     * @endif
     */
    public void onAudioDeviceInterrupted(boolean interrupted) { }

    /**
     * @if English
     *
     * [Client]Audio device focus changed.
     * @param hasFocus Audio focus state.
     * @endif
     * @if Chinese
     *
     * 【Client】音频设备焦点改变。
     * @param hasFocus 音频焦点状态。
     * @endif
     */
    public void onAudioDeviceFocusChanged(int hasFocus) { }

    /**
     * @if English
     *
     * 【Client】The system has obtained or lost the permission to share the screen.
     *
     * @param state see {@link AoqScreenCaptureState}
     * @endif
     * @if Chinese
     * 【Client】系统获取或者失去了分享屏幕的权限。
     *
     * @param state 获取或者失去了分享屏幕的权限, see {@link AoqScreenCaptureState}
     * @endif
     */
    public void onScreenCaptureStateChanged(@NonNull AoqClientEngine.AoqScreenCaptureState state) {};

    /**
     * @if English
     * 【Client】Video device status has changed.
     *
     * @param state Video device state.
     * @endif
     * @if Chinese
     * 【Client】视频设备状态改变。
     *
     * @param state 视频设备状态。
     * @endif
     */
    public void onVideoDeviceStateChanged(@NonNull AoqClientEngine.AoqVideoDeviceState state) { }

    /**
     * @if English
     *
     * 【Client】It is used to output the list of local front-end sound levels Map.
     *
     * @param aoqAudioVolume see {@link AoqAudioVolume}.
     * @endif
     * @if Chinese
     *
     * 【Client】用于输出本地前端声音强度列表。
     *
     * @param aoqAudioVolume  {@link AoqAudioVolume}.
     * @endif
     */
    public void onLocalAudioVolumeIndication(@NonNull AoqClientEngine.AoqAudioVolume aoqAudioVolume) { }

    /**
     * @if English
     *
     * 【Client】The current network connection status.
     *
     * @param connectionStatus Indicates the current network connection status. see {@link AoqConnectionStatus}.
     *
     * @endif
     * @if Chinese
     * 【Client】当前网络连接状态。
     *
     * @param connectionStatus 当前网络连接状态。 {@link AoqConnectionStatus}
     * @endif
     */
    public void onConnectionStatusChange(@NonNull AoqClientEngine.AoqConnectionStatus connectionStatus) { };

    /**
     * @if English
     *
     * 【Client】Statistics callback.
     * <p>
     * For specific statistics, please refer to {@link AoqStats}.
     *
     * @param aoqStats Client statistics. see {@link AoqStats}.
     *
     * @endif
     * @if Chinese
     * 【Client】统计信息回调。
     * <p>
     * 具体信息请参考{@link AoqStats}。
     *
     * @param aoqStats 客户端统计数据。see {@link AoqStats}
     *
     * @endif
     */
    public void onStats(@NonNull AoqClientEngine.AoqStats aoqStats) { }

    /**
     * @if English
     * [Client]The execution result of the audio file API.
     *
     * @param aoqAudioFileState Client status.see {@link AoqAudioFileState}
     *
     * @endif
     * @if Chinese
     * 【Client】 音频文件执行结果。
     *
     * @param aoqAudioFileState 客户端状态, see {@link AoqAudioFileState}
     *
     * @endif
     */
    public void onAudioFileState(@NonNull AoqClientEngine.AoqAudioFileState aoqAudioFileState) { }

    /**
     * @if English
     * 【Client】Callback information.
     *
     * @param msg see {@link AoqDataMsg}
     *
     * @endif
     * @if Chinese
     * 【Client】数据通道的回调信息。
     *
     * @param msg 数据消息回调，see {@link AoqDataMsg}.
     * @endif
     */
    public void onDataMsg(@NonNull AoqClientEngine.AoqDataMsg msg) { }

    /**
     * @if English
     *
     * 【client】 Raw data interface callback.
     * <p>
     *
     * @endif
     * @if Chinese
     *
     * 【client】 原始数据接口回调。
     * <p>
     *
     * @endif
     */
    public interface AoqAudioFrameListener {
        /**
         *
         * @if English
         * 【client】 Collect audio frame callback.
         * <p>
         * After this callback is set, the collected audio frames can be repackaged.
         *
         * @param audioFrameData {@link AoqAudioFrameData} The original data of audio frame.
         * @endif
         * @if Chinese
         *
         * 【client】 音频帧采集回调。
         * <p>
         * 设置完该callback后，可以对采集到的音频原始数据进行二次打包。
         *
         * @param audioFrameData 音频帧原始数据
         * @endif
         */
        default void onCapturedAudioFrame(@NonNull AoqClientEngine.AoqAudioFrameData audioFrameData) { };

        /**
         * @if English
         * [Client] Processed captured audio frame callback.
         * <p>
         * After this callback is set, the processed captured audio frames can be repackaged.
         *
         * @param audioFrameData {@link AoqAudioFrameData} Audio frame raw data.
         * @endif
         * @if Chinese
         * 【Client】 处理后的采集音频帧回调。
         * <p>
         * 设置完该 callback 后，可以对处理后的采集音频原始数据进行二次打包。
         *
         * @param audioFrameData 音频帧原始数据
         * @endif
         */
        default void onProcessCapturedAudioFrame(@NonNull AoqClientEngine.AoqAudioFrameData audioFrameData) { };

        /**
         * @if English
         *
         * [Server] Playback audio frame callback.
         * <p>
         * After this callback is set, the audio frames that need to be played back can be repackaged.
         *
         * @param audioFrameData Playback audio frame raw data
         * @endif
         * @if Chinese
         *
         * [Server] 播放音频帧回调。
         * <p>
         * 设置完该callback后，需要播放的音频原始数据可以二次打包。
         *
         * @param audioFrameData 待播放的音频帧原始数据
         * @endif
         */
        default void onPlaybackAudioFrame(@NonNull AoqClientEngine.AoqAudioFrameData audioFrameData) { };

        /**
         * @if English
         * [Client] Publish audio frame callback.
         * <p>
         * After this callback is set, the audio data to be published can be repackaged.
         *
         * @param aoqTrackType Stream type
         * @param audioFrameData Published audio frame raw data
         * @endif
         * @if Chinese
         * [Client] 发布音频帧回调。
         * <p>
         * 设置完该callback后，可以对发布的音频数据进行二次打包。
         *
         * @param aoqTrackType 流的类型
         * @param audioFrameData 发布的音频帧原始数据
         * @endif
         */
        default void onPublishAudioFrame(@NonNull AoqClientEngine.AoqTrackType aoqTrackType, @NonNull AoqClientEngine.AoqAudioFrameData audioFrameData) { };
    }

    /**
     * @if English
     *
     * 【Both】 Raw data video frame callback.
     * <p>
     *
     * @endif
     * @if Chinese
     *
     * 【Both】 原始数据视频帧回调接口。
     * <p>
     *
     * @endif
     */
    public interface AoqVideoFrameListener {
        /**
         * @if English
         * [Server]Captured video frame callback.
         * <p>
         * After this callback is set, the video frames after capturing can be repackaged.
         *
         * @param aoqTrackType see {@link AoqTrackType}
         * @param aoqVideoFrameData see {@link AoqVideoFrameData}
         * @return Whether the frame was currently processed.
         * true: Abandoning the current frame.false: Current frame is not discarded.
         *
         * @endif
         * @if Chinese
         * 【Server】采集视频帧回调。
         * <p>
         * 设置完该callback后，可以对采集后的视频帧二次打包。
         *
         * @param aoqTrackType 流的类型
         * @param aoqVideoFrameData 原始视频帧数据
         * @return 当前是否丢弃该帧。
         * true：表示当前帧丢弃。false：表示当前帧不丢弃。
         * @endif
         */
        default boolean onCapturedVideoFrame(@NonNull AoqClientEngine.AoqTrackType aoqTrackType, @NonNull AoqClientEngine.AoqVideoFrameData aoqVideoFrameData) { return false; };

        /**
         * @if English
         * [Server]Pre-encode video frame callback.
         * <p>
         * After this callback is set, the video frame to be encoded can be processed.
         *
         * @param aoqTrackType see {@link AoqTrackType}
         * @param aoqVideoFrameData see {@link AoqVideoFrameData}
         * @return returns whether the frame was currently processed.
         * true: Abandoning the current frame.false: Current frame is not discarded.
         * @endif
         * @if Chinese
         * [Server]编码前视频帧回调。
         * <p>
         * 设置完该callback后，可以对待编码前视频帧进行二次处理。
         *
         * @param aoqTrackType 流的类型
         * @param aoqVideoFrameData 原始视频帧数据
         * @return 当前是否丢弃该帧。
         * true：表示当前帧丢弃。false：表示当前帧不丢弃。
         * @endif
         */
        default boolean onPreEncodeVideoFrame(@NonNull AoqClientEngine.AoqTrackType aoqTrackType, @NonNull AoqClientEngine.AoqVideoFrameData aoqVideoFrameData) { return false; };

        /**
         * @if English
         * [Client] Remote video frame callback.
         * <p>
         * After this callback is set, the remote video frame can be processed once.
         *
         * @param aoqTrackType see {@link AoqTrackType}
         * @param aoqVideoFrameData see {@link AoqVideoFrameData}
         * @return returns whether the frame was currently processed.
         * true: Abandoning the current frame.false: Current frame is not discarded.
         * @endif
         * @if Chinese
         * 【Client】客户端远程视频帧回调。
         * <p>
         * 设置完该callback后，可以对远端视频帧二次处理。
         *
         * @param aoqTrackType 流的类型
         * @param aoqVideoFrameData 远端视频帧数据
         * @return 当前是否丢弃该帧。
         * true：表示当前帧丢弃。false：表示当前帧不丢弃。
         * @endif
         */
        default boolean onRemoteVideoFrame(@NonNull AoqClientEngine.AoqTrackType aoqTrackType, @NonNull AoqClientEngine.AoqVideoFrameData aoqVideoFrameData) { return false; };
    }
}
