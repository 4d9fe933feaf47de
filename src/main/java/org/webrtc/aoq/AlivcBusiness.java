package org.webrtc.aoq;

/**
 * The business an audio or video device serves; native code passes it by ordinal.
 */
public enum AlivcBusiness {
    AlivcBusinessRtc,
    AlivcBusinessLive,
    AlivcBusinessPlayer
}
