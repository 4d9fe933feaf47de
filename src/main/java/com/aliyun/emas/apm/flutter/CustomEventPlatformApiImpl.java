/*
 * Turns a Dart custom-event call into one ApmCustomEvent.addEvent call, flattening the dimension
 * and metric message lists into string and double maps keyed by each message's key.
 */
package com.aliyun.emas.apm.flutter;

import com.aliyun.emas.apm.custom.event.ApmCustomEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CustomEventPlatformApiImpl implements  GeneratedCustomEventPlatformApi.CustomEventPlatformApi {

    @Override
    public void trackEvent(@NonNull  String key,@Nullable  List<GeneratedCustomEventPlatformApi.CustomEventMetricMessage> metrics, @Nullable  List<GeneratedCustomEventPlatformApi.CustomEventDimensionMessage> dimensions) {
        // Stays null for a null or empty list, so the SDK receives null rather than an empty map;
        // the metrics map below follows the same rule.
        Map<String, String> dimensionsMap = null ;
        if (dimensions != null && !dimensions.isEmpty()) {
            dimensionsMap = new HashMap<> ();
            for (GeneratedCustomEventPlatformApi.CustomEventDimensionMessage dimensionMessage : dimensions) {
                // With duplicate keys the last value wins; for example dimensions [a=1, a=2]
                // become {a=2}.
                dimensionsMap.put(dimensionMessage.getKey(),dimensionMessage.getValue());
            }
        }
        Map<String, Double> metricsMap  = null;
        if (metrics != null && !metrics.isEmpty()) {
            metricsMap = new HashMap<> ();
            for (GeneratedCustomEventPlatformApi.CustomEventMetricMessage metric : metrics) {
                metricsMap.put(metric.getKey(),metric.getValue());
            }
        }
        ApmCustomEvent.addEvent(key,dimensionsMap,metricsMap);
    }

}
