/*
 * Bridges Flutter platform-channel messages to an ApmPlatformApi implementation on the Android
 * side. Two message classes flatten to and from positional lists, and ApmPlatformApiCodec tags
 * them with custom type bytes so they can travel inside the standard codec's format. setup
 * registers one BasicMessageChannel per API method through setupMethod. setupMethod unpacks the
 * argument list, calls the implementation, and replies with a one-element success list or a
 * wrapped error. The other generated API classes in this package also register through the public
 * setupMethod overload, so any change to its reply shape affects all of their channels.
 */
package com.aliyun.emas.apm.flutter;

import io.flutter.plugin.common.BasicMessageChannel;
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
public class GeneratedApmPlatformApi {

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class CustomKeyValueMessage {
    /**
     * Starts null on a new instance, because only setKey enforces non-null; a message that was
     * never given a key serializes a null key.
     */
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

    private @Nullable String value;

    public @Nullable String getValue() {
      return value;
    }

    public void setValue(@Nullable String setterArg) {
      this.value = setterArg;
    }

    /**
     * Field order here defines the wire layout and must mirror the indexes read in fromList: key
     * at 0, value at 1.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(2);
      toListResult.add(key);
      toListResult.add(value);
      return toListResult;
    }

    /**
     * A null in slot 0 makes setKey throw IllegalStateException, while a null value in slot 1 is
     * accepted.
     */
    static @NonNull CustomKeyValueMessage fromList(@NonNull ArrayList<Object> list) {
      CustomKeyValueMessage pigeonResult = new CustomKeyValueMessage();
      pigeonResult.setKey((String) list.get(0));
      pigeonResult.setValue((String) list.get(1));
      return pigeonResult;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class ApmOptionsMessage {
    private @NonNull String appKey;

    public @NonNull String getAppKey() {
      return appKey;
    }

    public void setAppKey(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"appKey\" is null.");
      }
      this.appKey = setterArg;
    }

    private @NonNull String appSecret;

    public @NonNull String getAppSecret() {
      return appSecret;
    }

    public void setAppSecret(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"appSecret\" is null.");
      }
      this.appSecret = setterArg;
    }

    private @Nullable String appRsaSecret;

    public @Nullable String getAppRsaSecret() {
      return appRsaSecret;
    }

    public void setAppRsaSecret(@Nullable String setterArg) {
      this.appRsaSecret = setterArg;
    }

    private @Nullable String channel;

    public @Nullable String getChannel() {
      return channel;
    }

    public void setChannel(@Nullable String setterArg) {
      this.channel = setterArg;
    }

    private @Nullable String userId;

    public @Nullable String getUserId() {
      return userId;
    }

    public void setUserId(@Nullable String setterArg) {
      this.userId = setterArg;
    }

    private @Nullable String userNick;

    public @Nullable String getUserNick() {
      return userNick;
    }

    public void setUserNick(@Nullable String setterArg) {
      this.userNick = setterArg;
    }

    private @Nullable List<String> components;

    public @Nullable List<String> getComponents() {
      return components;
    }

    public void setComponents(@Nullable List<String> setterArg) {
      this.components = setterArg;
    }

    /**
     * Seven slots in a fixed order: appKey, appSecret, appRsaSecret, channel, userId, userNick,
     * components. fromList reads the same indexes, so inserting a field means shifting both
     * methods.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(7);
      toListResult.add(appKey);
      toListResult.add(appSecret);
      toListResult.add(appRsaSecret);
      toListResult.add(channel);
      toListResult.add(userId);
      toListResult.add(userNick);
      toListResult.add(components);
      return toListResult;
    }

    /**
     * appKey and appSecret at indexes 0 and 1 must be non-null or their setters throw. components
     * at index 6 is cast unchecked, so its element types are not verified here.
     */
    static @NonNull ApmOptionsMessage fromList(@NonNull ArrayList<Object> list) {
      ApmOptionsMessage pigeonResult = new ApmOptionsMessage();
      pigeonResult.setAppKey((String) list.get(0));
      pigeonResult.setAppSecret((String) list.get(1));
      pigeonResult.setAppRsaSecret((String) list.get(2));
      pigeonResult.setChannel((String) list.get(3));
      pigeonResult.setUserId((String) list.get(4));
      pigeonResult.setUserNick((String) list.get(5));
      pigeonResult.setComponents((List<String>) list.get(6));
      return pigeonResult;
    }
  }

  /**
   * Adds two custom type tags to the standard codec. Every other value falls through to the
   * superclass, so strings, numbers and lists keep their standard encoding.
   */
  private static class ApmPlatformApiCodec extends StandardMessageCodec {
    public static final ApmPlatformApiCodec INSTANCE = new ApmPlatformApiCodec();

    private ApmPlatformApiCodec() {}

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        // The tag byte arrives signed, so case (byte) 128 matches the -128 that stream.write(128)
        // produces in writeValue. The body after the tag is the message's list, decoded
        // recursively with readValue.
        case (byte) 128:
          return ApmOptionsMessage.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 129:
          return CustomKeyValueMessage.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }

    /**
     * A message is written as its tag byte followed by its toList result. That list re-enters
     * writeValue and reaches the superclass list encoding, and any nested message inside it is
     * tagged the same way.
     */
    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      if (value instanceof ApmOptionsMessage) {
        stream.write(128);
        writeValue(stream, ((ApmOptionsMessage) value).toList());
      } else if (value instanceof CustomKeyValueMessage) {
        stream.write(129);
        writeValue(stream, ((CustomKeyValueMessage) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /** Handler of messages sent from Flutter. */
  public interface ApmPlatformApi {

    void start(@NonNull ApmOptionsMessage options);

    void setCustomProperty(@NonNull CustomKeyValueMessage customKeyValue);

    void setCustomProperties(@NonNull List<CustomKeyValueMessage> customKeyValues);

    void setUserId(@NonNull String userId);

    void setUserNick(@NonNull String userNick);

    /** The codec used by ApmPlatformApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      return ApmPlatformApiCodec.INSTANCE;
    }

    /**
     * Sets up an instance of `ApmPlatformApi` to handle messages from the `binaryMessenger`, or
     * clears the handlers when api is null.
     */
    static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable ApmPlatformApi api) {
      // Each handler casts its arguments to the declared types. A wrong type throws
      // ClassCastException inside the handler, which setupMethod turns into an error reply. A null
      // api unregisters all five channels.
      setupMethod(binaryMessenger, "start", api == null ? null : args -> api.start((ApmOptionsMessage) args.get(0)));
      setupMethod(binaryMessenger, "setCustomProperty", api == null ? null : args -> api.setCustomProperty((CustomKeyValueMessage) args.get(0)));
      setupMethod(binaryMessenger, "setCustomProperties", api == null ? null : args -> api.setCustomProperties((List<CustomKeyValueMessage>) args.get(0)));
      setupMethod(binaryMessenger, "setUserId", api == null ? null : args -> api.setUserId((String) args.get(0)));
      setupMethod(binaryMessenger, "setUserNick", api == null ? null : args -> api.setUserNick((String) args.get(0)));
    }
  }

  /** One void method of an API: its arguments arrive as a list. */
  interface VoidCall {
    /**
     * Receives the decoded argument list of one call; setupMethod catches anything it throws.
     */
    void call(@NonNull ArrayList<Object> args);
  }

  /**
   * Registers the handler of one method on the channel `dev.flutter.pigeon.alicloud_apm.<Api>.<method>`;
   * the reply is [null] on success or the wrapped error.
   */
  static void setupMethod(@NonNull BinaryMessenger binaryMessenger, @NonNull String channelName,
      @NonNull MessageCodec<Object> codec, @Nullable VoidCall call) {
    // A new channel object is built on each call. Setting its handler replaces any handler already
    // registered under the same channel name on this messenger.
    BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, channelName, codec);
    // A null call clears the handler; this is how setup with a null api unregisters a method.
    if (call == null) {
      channel.setMessageHandler(null);
      return;
    }
    channel.setMessageHandler(
        (message, reply) -> {
          ArrayList<Object> wrapped = new ArrayList<>();
          // Catching Throwable means that errors as well as exceptions, whether from the
          // implementation or from the argument casts, become an error reply instead of
          // propagating through the messenger.
          try {
            call.call((ArrayList<Object>) message);
            // Adding null at index 0 of the empty list gives [null], the success reply for a void
            // method.
            wrapped.add(0, null);
          } catch (Throwable exception) {
            // On failure the reply is whatever list wrapError builds from the throwable.
            wrapped = GeneratedApmConfigurationPlatformApi.wrapError(exception);
          }
          reply.reply(wrapped);
        });
  }

  /**
   * Builds the full channel name from the ApmPlatformApi prefix plus the method, so start becomes
   * the prefix followed by start, and always uses ApmPlatformApiCodec.
   */
  private static void setupMethod(@NonNull BinaryMessenger binaryMessenger, @NonNull String method, @Nullable VoidCall call) {
    setupMethod(binaryMessenger, "dev.flutter.pigeon.alicloud_apm.ApmPlatformApi." + method, ApmPlatformApi.getCodec(), call);
  }
}
