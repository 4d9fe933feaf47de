package com.aliyun.emas.apm.util;

import com.aliyun.emas.apm.ApmContext;

/**
 * util class of sample
 */
public final class SampleUtils {

    private SampleUtils() {
    }

    /**
     * check if hit sample
     *
     * @param sampleRate sample rate
     */
    public boolean hitSample(final double sampleRate) {
        String sessionId = ApmContext.getApmSession().getSessionId();
        // Masking makes the hash unsigned, and the division scales it into [0,1). For example,
        // hash -1 gives 0xffffffff/2^32 ≈ 0.99999998. One session always gets the same decision.
        return ((sessionId.hashCode() & 0xffffffffL) / (0xffffffffL + 1.0))
                < sampleRate;
    }

    public static final SampleUtils INSTANCE = new SampleUtils();
}
