/*
 * Carries custom event tracking calls from Flutter to an Android CustomEventPlatformApi
 * implementation. A call sends an event key with optional lists of numeric metrics and string
 * dimensions. Each metric and each dimension flattens to a two-slot key/value list, which
 * CustomEventPlatformApiCodec tags so that it can be rebuilt on decode. setup binds the single
 * trackEvent channel through GeneratedApmPlatformApi.setupMethod, so a failure in the handler
 * becomes an error reply.
 */
package com.aliyun.emas.apm.flutter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Generated from Pigeon.
 */
public class GeneratedCustomEventPlatformApi {

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class CustomEventMetricMessage {
    private @NonNull String key;

    public @NonNull String getKey() {
      return key;
    }

    public void setKey(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"key\" is null.");
      }
      this.key = setterArg;
    }

    /**
     * Both key and value are required; setValue rejects a metric without a number instead of
     * storing it.
     */
    private @NonNull Double value;

    public @NonNull Double getValue() {
      return value;
    }

    public void setValue(@NonNull Double setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"value\" is null.");
      }
      this.value = setterArg;
    }

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      toListResult.add(key);
      toListResult.add(value);
      return toListResult;
    }

    static @NonNull CustomEventMetricMessage fromList(@NonNull ArrayList<Object> list) {
      CustomEventMetricMessage pigeonResult = new CustomEventMetricMessage();
      pigeonResult.setKey((String) list.get(0));
      // Dart numbers may arrive as Integer, Long or Double, so Number.doubleValue normalizes them;
      // an Integer 3 becomes 3.0. A null slot passes null to setValue, which throws
      // IllegalStateException.
      Object value = list.get(1);
      pigeonResult.setValue(value == null ? null : ((Number) value).doubleValue());
      return pigeonResult;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class CustomEventDimensionMessage {
    private @NonNull String key;

    public @NonNull String getKey() {
      return key;
    }

    public void setKey(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"key\" is null.");
      }
      this.key = setterArg;
    }

    private @NonNull String value;

    public @NonNull String getValue() {
      return value;
    }

    public void setValue(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"value\" is null.");
      }
      this.value = setterArg;
    }

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      toListResult.add(key);
      toListResult.add(value);
      return toListResult;
    }

    /**
     * Both slots must hold non-null strings; a null in either makes its setter throw.
     */
    static @NonNull CustomEventDimensionMessage fromList(@NonNull ArrayList<Object> list) {
      CustomEventDimensionMessage pigeonResult = new CustomEventDimensionMessage();
      pigeonResult.setKey((String) list.get(0));
      pigeonResult.setValue((String) list.get(1));
      return pigeonResult;
    }
  }

  /**
   * Tag numbers are local to this codec: 128 is a dimension and 129 is a metric. readValueOfType
   * and writeValue must keep the same pairing.
   */
  private static class CustomEventPlatformApiCodec extends StandardMessageCodec {
    public static final CustomEventPlatformApiCodec INSTANCE = new CustomEventPlatformApiCodec();

    private CustomEventPlatformApiCodec() {}

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        case (byte) 128:
          return CustomEventDimensionMessage.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 129:
          return CustomEventMetricMessage.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      if (value instanceof CustomEventDimensionMessage) {
        stream.write(128);
        writeValue(stream, ((CustomEventDimensionMessage) value).toList());
      } else if (value instanceof CustomEventMetricMessage) {
        stream.write(129);
        writeValue(stream, ((CustomEventMetricMessage) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /** Handler of messages sent from Flutter. */
  public interface CustomEventPlatformApi {

    /**
     * metrics and dimensions may be null as well as empty. The handler casts them unchecked, so
     * their elements are messages only if they were encoded with this codec's tags.
     */
    void trackEvent(@NonNull String key, @Nullable List<CustomEventMetricMessage> metrics,
        @Nullable List<CustomEventDimensionMessage> dimensions);

    /** The codec used by CustomEventPlatformApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      return CustomEventPlatformApiCodec.INSTANCE;
    }

    /**
     * Sets up an instance of `CustomEventPlatformApi` to handle messages from the
     * `binaryMessenger`, or clears the handlers when api is null.
     */
    static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable CustomEventPlatformApi api) {
      // The argument list holds the key, the metrics and the dimensions at indexes 0, 1 and 2.
      GeneratedApmPlatformApi.setupMethod(binaryMessenger,
          "dev.flutter.pigeon.alicloud_apm.CustomEventPlatformApi.trackEvent", getCodec(),
          api == null ? null : args -> api.trackEvent((String) args.get(0),
              (List<CustomEventMetricMessage>) args.get(1), (List<CustomEventDimensionMessage>) args.get(2)));
    }
  }
}
