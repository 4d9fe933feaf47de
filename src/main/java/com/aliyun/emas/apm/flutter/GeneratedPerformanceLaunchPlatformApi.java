/*
 * Receives launch-timing calls from Flutter: stage starts and ends, whole stages with both
 * timestamps, built-in stages and attributes, a custom cold-launch end flag, and the end of a cold
 * launch. No custom message types cross this channel, so a plain StandardMessageCodec is enough.
 * Each of the seven channels is bound through GeneratedApmPlatformApi.setupMethod. Timestamp
 * arguments pass through toLong, because the standard codec decodes Dart integers as Integer or
 * Long depending on their magnitude.
 */
package com.aliyun.emas.apm.flutter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Generated from Pigeon.
 */
public class GeneratedPerformanceLaunchPlatformApi {

  /** Handler of messages sent from Flutter. Timestamps are epoch milliseconds. */
  public interface PerformanceLaunchPlatformApi {

    void startStage(@NonNull String stageName, @NonNull Long timestamp);

    void endStage(@NonNull String stageName, @NonNull Long timestamp);

    void addStage(@NonNull String stageName, @NonNull Long startTimestamp, @NonNull Long endTimestamp);

    void addBuiltInStage(@NonNull String stageName, @NonNull Long startTimestamp, @NonNull Long endTimestamp);

    void setBuiltInAttribute(@NonNull String key, @NonNull Object value);

    void setCustomColdLaunchEndTime(@NonNull Boolean isCustomColdLaunchEndTime);

    void endColdLaunch(@NonNull Long timestamp);

    /** The codec used by PerformanceLaunchPlatformApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      // A fresh plain codec on each call, since this API defines no types that need tags.
      return new StandardMessageCodec();
    }

    /**
     * Sets up an instance of `PerformanceLaunchPlatformApi` to handle messages from the
     * `binaryMessenger`, or clears the handlers when api is null. Dart ints arrive as Integer or
     * Long and are widened to Long.
     */
    static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable PerformanceLaunchPlatformApi api) {
      String prefix = "dev.flutter.pigeon.alicloud_apm.PerformanceLaunchPlatformApi.";
      // One codec is fetched here and shared by all seven channels.
      MessageCodec<Object> codec = getCodec();
      // Argument 1 is widened with toLong; for example, an Integer 250 is passed on as Long 250.
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "startStage", codec,
          api == null ? null : args -> api.startStage((String) args.get(0), toLong(args.get(1))));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "endStage", codec,
          api == null ? null : args -> api.endStage((String) args.get(0), toLong(args.get(1))));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "addStage", codec,
          api == null ? null : args -> api.addStage((String) args.get(0), toLong(args.get(1)), toLong(args.get(2))));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "addBuiltInStage", codec,
          api == null ? null : args -> api.addBuiltInStage((String) args.get(0), toLong(args.get(1)), toLong(args.get(2))));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "setBuiltInAttribute", codec,
          api == null ? null : args -> api.setBuiltInAttribute((String) args.get(0), args.get(1)));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "setCustomColdLaunchEndTime", codec,
          api == null ? null : args -> api.setCustomColdLaunchEndTime((Boolean) args.get(0)));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "endColdLaunch", codec,
          api == null ? null : args -> api.endColdLaunch(toLong(args.get(0))));
    }
  }

  /**
   * Widens any boxed number to Long: an Integer 250 becomes 250L, a Long passes unchanged, and
   * null stays null. A non-number throws ClassCastException inside the handler, which becomes an
   * error reply.
   */
  static Long toLong(Object value) {
    return value == null ? null : ((Number) value).longValue();
  }
}
