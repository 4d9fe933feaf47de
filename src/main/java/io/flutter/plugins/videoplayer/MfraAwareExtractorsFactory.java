package io.flutter.plugins.videoplayer;

import d4.e1_2;

import j6.i_2;

import java.util.Map;

import n.p0_2;
import n.r0_2;
import n.t0_2;

import p5.s_2;
import p5.x_2;

@t0_2(markerClass = e1_2.class)
final class MfraAwareExtractorsFactory implements x_2 {
    @r0_2
    private final String assetUrl;
    @p0_2
    private final Map<String, String> httpHeaders;

    public MfraAwareExtractorsFactory(@r0_2 String assetUrl,
                                      @p0_2 Map<String, String> httpHeaders) {
        this.assetUrl = assetUrl;
        this.httpHeaders = httpHeaders;
    }

    @p0_2
    @Override
    public s_2[] createExtractors() {
        // Only the first extractor is wrapped, so only it gets the index loaded from assetUrl. The
        // second is used as is.
        return new s_2[]{
                new MfraSeekMapExtractor(new i_2(), assetUrl, httpHeaders),
                new j6.s_2()
        };
    }
}
