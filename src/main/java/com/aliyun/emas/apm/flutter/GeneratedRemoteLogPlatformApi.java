/*
 * Receives remote logging calls from Flutter. There are five level methods that each take a tag,
 * an operation and a message, plus positiveUploadLog with an optional comment and a change of log
 * level. Only plain values cross the channel, so the standard codec is used. Every channel is
 * bound through GeneratedApmPlatformApi.setupMethod and shares its reply shape.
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
public class GeneratedRemoteLogPlatformApi {

  /**
   * The index is the integer sent by Flutter, decoded with values()[i].
   */
  public enum RemoteLogLevel {
    /**
     * Declaration order fixes the ordinals that updateLogLevel decodes with values()[i], from 0
     * for VERBOSE up to 4 for ERROR. Reordering the constants changes which level each integer
     * selects.
     */
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4);

    final int index;
    RemoteLogLevel(int index) {
      this.index = index;
    }
  }

  /** Handler of messages sent from Flutter. */
  public interface RemoteLogPlatformApi {

    void v(@NonNull String tag, @NonNull String operation, @NonNull String message);

    void d(@NonNull String tag, @NonNull String operation, @NonNull String message);

    void i(@NonNull String tag, @NonNull String operation, @NonNull String message);

    void w(@NonNull String tag, @NonNull String operation, @NonNull String message);

    void e(@NonNull String tag, @NonNull String operation, @NonNull String message);

    void positiveUploadLog(@Nullable String comment);

    void updateLogLevel(@NonNull RemoteLogLevel level);

    /** The codec used by RemoteLogPlatformApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      return new StandardMessageCodec();
    }

    /**
     * Sets up an instance of `RemoteLogPlatformApi` to handle messages from the
     * `binaryMessenger`, or clears the handlers when api is null.
     */
    static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable RemoteLogPlatformApi api) {
      String prefix = "dev.flutter.pigeon.alicloud_apm.RemoteLogPlatformApi.";
      // One plain codec is fetched here and shared by all seven channels.
      MessageCodec<Object> codec = getCodec();
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "v", codec,
          api == null ? null : args -> api.v((String) args.get(0), (String) args.get(1), (String) args.get(2)));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "d", codec,
          api == null ? null : args -> api.d((String) args.get(0), (String) args.get(1), (String) args.get(2)));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "i", codec,
          api == null ? null : args -> api.i((String) args.get(0), (String) args.get(1), (String) args.get(2)));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "w", codec,
          api == null ? null : args -> api.w((String) args.get(0), (String) args.get(1), (String) args.get(2)));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "e", codec,
          api == null ? null : args -> api.e((String) args.get(0), (String) args.get(1), (String) args.get(2)));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "positiveUploadLog", codec,
          api == null ? null : args -> api.positiveUploadLog((String) args.get(0)));
      // The level arrives as its integer index, so 3 selects WARN, and null is passed on as null.
      // A number outside 0 to 4 throws ArrayIndexOutOfBoundsException, which comes back as an
      // error reply.
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "updateLogLevel", codec,
          api == null ? null : args -> api.updateLogLevel(args.get(0) == null ? null : RemoteLogLevel.values()[(int) args.get(0)]));
    }
  }
}
