/*
 * Defines the message-channel contract for configuration calls from Dart: two enums sent as their
 * index, the handler interface, and setup, which binds one BasicMessageChannel per interface
 * method on the given messenger. Each handler decodes the argument list, calls the implementation,
 * and replies with a one-element list holding null on success, or with the three-element list from
 * wrapError if a Throwable is thrown. Passing a null api clears both handlers instead.
 */
package com.aliyun.emas.apm.flutter;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Generated from Pigeon.
 */
public class GeneratedApmConfigurationPlatformApi {
  /**
   * Declaration order must match the index values, because incoming values are decoded with
   * values()[index] rather than by the index field.
   */
  public enum ApmEnvironment {
    PRE(0),
    PRODUCTION(1);

    final int index;
    ApmEnvironment(int index) {
      this.index = index;
    }
  }

  /**
   * For example an incoming 1 decodes to values()[1], which is WARNING.
   */
  public enum ApmLoggerLevel {
    ERROR(0),
    WARNING(1),
    NOTICE(2),
    INFO(3),
    DEBUG(4);

    final int index;
    ApmLoggerLevel(int index) {
      this.index = index;
    }
  }

  /** Handler of messages sent from Flutter. */
  public interface ApmConfigurationPlatformApi {

    /** The codec used by ApmConfigurationPlatformApi. */
    @NonNull
    static MessageCodec<Object> getCodec() {
      // Each call creates a new StandardMessageCodec, so every channel gets its own instance.
      return new StandardMessageCodec();
    }

    void setLoggerLevel(@NonNull ApmLoggerLevel loggerLevel);

    void setEnvironment(@NonNull ApmEnvironment environment);

    /**
     * Sets up an instance of `ApmConfigurationPlatformApi` to handle messages from the
     * `messageChannel`.
     *
     * @param binaryMessenger Messenger used by this to communicate with the Flutter application.
     * @param api An implementation of `ApmConfigurationPlatformApi` used to handle messages
     *     from the Flutter application, or null to deregister.
     */
    static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable ApmConfigurationPlatformApi api) {
      {
        // The channel name must match the one used on the Dart side exactly, or messages sent
        // there find no handler here.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.alicloud_apm.ApmConfigurationPlatformApi.setLoggerLevel",
                getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // The enum arrives as its int index, for example 4 decodes to DEBUG; a null
                // argument is passed on as null.
                ApmLoggerLevel loggerLevelArg = args.get(0) == null ? null : ApmLoggerLevel.values()[(int)args.get(0)];
                try {
                  api.setLoggerLevel(loggerLevelArg);
                  // A success reply is a list whose only element is null.
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  // Any Throwable from the implementation becomes an error reply instead of
                  // propagating into the messenger.
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          // Clearing the handler unbinds this channel name from the messenger.
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.alicloud_apm.ApmConfigurationPlatformApi.setEnvironment",
                getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // Same index decoding as above: 0 is PRE and 1 is PRODUCTION.
                ApmEnvironment environmentArg = args.get(0) == null ? null : ApmEnvironment.values()[(int)args.get(0)];
                try {
                  api.setEnvironment(environmentArg);
                  wrapped.add(0, null);
                }
                catch (Throwable exception) {
                  wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }

  /**
   * Error class for passing custom error details to Flutter via a thrown PlatformException.
   */
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public final String code;

    /** The error details. Must be a datatype supported by the api codec. */
    public final Object details;

    public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  @NonNull
  public static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    // An error reply always has three entries, in order code, message and details.
    ArrayList<Object> errorList = new ArrayList<>(3);
    if (exception instanceof FlutterError) {
      FlutterError error = (FlutterError) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      // For any other exception, toString fills the code slot, the simple class name the message
      // slot, and the cause plus full stack trace the details slot.
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }
}
