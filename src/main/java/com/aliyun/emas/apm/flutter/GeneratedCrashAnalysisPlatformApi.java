/*
 * Carries crash reports from Flutter to an Android CrashAnalysisPlatformApi implementation.
 * ExceptionModelMessage holds the exception name and reason, three flags, an optional language,
 * and a list of StackFrameMessage frames. Both classes flatten to positional lists that
 * CrashAnalysisPlatformApiCodec tags with custom type bytes. When an exception is decoded, the
 * codec reads its seven-slot list, and each frame written with tag 129 inside the stackTrace slot
 * becomes a StackFrameMessage before fromList receives it. setup binds three channels through
 * GeneratedApmPlatformApi.setupMethod, so their replies share that method's success and error
 * shape.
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
public class GeneratedCrashAnalysisPlatformApi {

  /**
   * The index is the integer sent by Flutter, decoded with values()[i].
   */
  public enum FlutterSourceLanguage {
    /**
     * DART is the only constant, so 0 is the only language index that decodes; any other integer
     * makes values()[i] throw.
     */
    DART(0);

    /**
     * toList sends this field over the wire, but decoding uses values()[i], so a round trip works
     * only while this field equals the constant's ordinal.
     */
    final int index;
    FlutterSourceLanguage(int index) {
      this.index = index;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class StackFrameMessage {
    private @Nullable Long address;

    public @Nullable Long getAddress() {
      return address;
    }

    public void setAddress(@Nullable Long setterArg) {
      this.address = setterArg;
    }

    private @Nullable String file;

    public @Nullable String getFile() {
      return file;
    }

    public void setFile(@Nullable String setterArg) {
      this.file = setterArg;
    }

    private @Nullable String library;

    public @Nullable String getLibrary() {
      return library;
    }

    public void setLibrary(@Nullable String setterArg) {
      this.library = setterArg;
    }

    private @Nullable Long line;

    public @Nullable Long getLine() {
      return line;
    }

    public void setLine(@Nullable Long setterArg) {
      this.line = setterArg;
    }

    private @Nullable String symbol;

    public @Nullable String getSymbol() {
      return symbol;
    }

    public void setSymbol(@Nullable String setterArg) {
      this.symbol = setterArg;
    }

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(5);
      toListResult.add(address);
      toListResult.add(file);
      toListResult.add(library);
      toListResult.add(line);
      toListResult.add(symbol);
      return toListResult;
    }

    static @NonNull StackFrameMessage fromList(@NonNull ArrayList<Object> list) {
      StackFrameMessage pigeonResult = new StackFrameMessage();
      // Integers may arrive as Integer or Long depending on their size, so address and line go
      // through Number.longValue. For example, an Integer 42 becomes Long 42, and null stays null.
      Object address = list.get(0);
      pigeonResult.setAddress(address == null ? null : ((Number) address).longValue());
      pigeonResult.setFile((String) list.get(1));
      pigeonResult.setLibrary((String) list.get(2));
      Object line = list.get(3);
      pigeonResult.setLine(line == null ? null : ((Number) line).longValue());
      pigeonResult.setSymbol((String) list.get(4));
      return pigeonResult;
    }
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static final class ExceptionModelMessage {
    private @NonNull String name;

    public @NonNull String getName() {
      return name;
    }

    public void setName(@NonNull String setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"name\" is null.");
      }
      this.name = setterArg;
    }

    private @Nullable String reason;

    public @Nullable String getReason() {
      return reason;
    }

    public void setReason(@Nullable String setterArg) {
      this.reason = setterArg;
    }

    private @Nullable Boolean custom;

    public @Nullable Boolean getCustom() {
      return custom;
    }

    public void setCustom(@Nullable Boolean setterArg) {
      this.custom = setterArg;
    }

    private @Nullable Boolean quitApp;

    public @Nullable Boolean getQuitApp() {
      return quitApp;
    }

    public void setQuitApp(@Nullable Boolean setterArg) {
      this.quitApp = setterArg;
    }

    private @Nullable Boolean urgent;

    public @Nullable Boolean getUrgent() {
      return urgent;
    }

    public void setUrgent(@Nullable Boolean setterArg) {
      this.urgent = setterArg;
    }

    private @Nullable FlutterSourceLanguage language;

    public @Nullable FlutterSourceLanguage getLanguage() {
      return language;
    }

    public void setLanguage(@Nullable FlutterSourceLanguage setterArg) {
      this.language = setterArg;
    }

    private @Nullable List<StackFrameMessage> stackTrace;

    public @Nullable List<StackFrameMessage> getStackTrace() {
      return stackTrace;
    }

    public void setStackTrace(@Nullable List<StackFrameMessage> setterArg) {
      this.stackTrace = setterArg;
    }

    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(7);
      toListResult.add(name);
      toListResult.add(reason);
      toListResult.add(custom);
      toListResult.add(quitApp);
      toListResult.add(urgent);
      // The language is sent as its integer index, because the standard codec has no encoding for
      // this enum.
      toListResult.add(language == null ? null : language.index);
      toListResult.add(stackTrace);
      return toListResult;
    }

    static @NonNull ExceptionModelMessage fromList(@NonNull ArrayList<Object> list) {
      ExceptionModelMessage pigeonResult = new ExceptionModelMessage();
      // name is required; a null in slot 0 makes setName throw IllegalStateException.
      pigeonResult.setName((String) list.get(0));
      pigeonResult.setReason((String) list.get(1));
      pigeonResult.setCustom((Boolean) list.get(2));
      pigeonResult.setQuitApp((Boolean) list.get(3));
      pigeonResult.setUrgent((Boolean) list.get(4));
      Object language = list.get(5);
      // Slot 5 is cast to int, so index 0 decodes to DART, and a null slot leaves language null.
      pigeonResult.setLanguage(language == null ? null : FlutterSourceLanguage.values()[(int) language]);
      // The list is cast unchecked. Its elements are StackFrameMessage only where the encoded
      // entries carried tag 129; otherwise they stay whatever the standard codec produced.
      pigeonResult.setStackTrace((List<StackFrameMessage>) list.get(6));
      return pigeonResult;
    }
  }

  /**
   * The tag numbers match those of ApmPlatformApiCodec but mean different classes here: 128 is
   * ExceptionModelMessage and 129 is StackFrameMessage. Each API's bytes must therefore be decoded
   * with its own codec.
   */
  private static class CrashAnalysisPlatformApiCodec extends StandardMessageCodec {
    public static final CrashAnalysisPlatformApiCodec INSTANCE = new CrashAnalysisPlatformApiCodec();

    private CrashAnalysisPlatformApiCodec() {}

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        case (byte) 128:
          return ExceptionModelMessage.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 129:
          return StackFrameMessage.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      // The message's list goes back through writeValue, where each StackFrameMessage in its
      // stackTrace gets tag 129.
      if (value instanceof ExceptionModelMessage) {
        stream.write(128);
        writeValue(stream, ((ExceptionModelMessage) value).toList());
      } else if (value instanceof StackFrameMessage) {
        stream.write(129);
        writeValue(stream, ((StackFrameMessage) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /** Handler of messages sent from Flutter. */
  public interface CrashAnalysisPlatformApi {

    void recordInternalProperty(@NonNull String key, @NonNull Object value);

    void log(@NonNull String message);

    void recordException(@NonNull ExceptionModelMessage exceptionModel);

    /** The codec used by CrashAnalysisPlatformApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      return CrashAnalysisPlatformApiCodec.INSTANCE;
    }

    /**
     * Sets up an instance of `CrashAnalysisPlatformApi` to handle messages from the
     * `binaryMessenger`, or clears the handlers when api is null.
     */
    static void setup(@NonNull BinaryMessenger binaryMessenger, @Nullable CrashAnalysisPlatformApi api) {
      // All three channel names are this prefix with the method name appended.
      String prefix = "dev.flutter.pigeon.alicloud_apm.CrashAnalysisPlatformApi.";
      // Argument 1 is passed through untyped, as whatever object the standard codec decoded.
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "recordInternalProperty", getCodec(),
          api == null ? null : args -> api.recordInternalProperty((String) args.get(0), args.get(1)));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "log", getCodec(),
          api == null ? null : args -> api.log((String) args.get(0)));
      GeneratedApmPlatformApi.setupMethod(binaryMessenger, prefix + "recordException", getCodec(),
          api == null ? null : args -> api.recordException((ExceptionModelMessage) args.get(0)));
    }
  }
}
