/*
 * Turns playback audio frames into audible and quiet transitions reported through onChange. A
 * frame whose peak sample reaches THRESHOLD records its time and, if no loud stretch is open,
 * opens one and reports true with 0. Quiet frames, and any external tick calls, close the stretch
 * once no loud frame has come for HANGOVER_MS, reporting false with the loud span in milliseconds.
 */
package com.zalbevio.aoq_realtime;

import android.os.SystemClock;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

final class PlaybackMeter implements AoqClientListener.AoqAudioFrameListener {
   @NotNull
   private final Function2<Boolean, Long, Unit> onChange;
   /**
    * Start time of the open loud stretch, or 0 when none is open; both the frame handler and tick
    * test for 0.
    */
   private long audibleSince;
   private long lastLoud;
   public static final int THRESHOLD = 500;
   public static final long HANGOVER_MS = 400L;
   @NotNull
   public static final Companion Companion = new Companion(null);

   public PlaybackMeter(@NotNull Function2<? super Boolean, ? super Long, Unit> onChange) {
      Intrinsics.checkNotNullParameter(onChange, "onChange");
      this.onChange = (Function2<Boolean, Long, Unit>)onChange;
   }

   // Largest absolute value among the 16-bit little-endian samples of the frame.
   private final int peak(AoqClientEngine.AoqAudioFrameData f) {
      byte[] dataPtr = f.dataPtr;
      if (dataPtr == null) {
         return 0;
      } else if (f.bytesPerSample != 2 && f.bytesPerSample != 0) {
         return 0;
      } else {
         Integer dataSize = f.dataSize;
         Integer size = dataSize > 0 ? dataSize : null;
         int length = size != null ? size : dataPtr.length;
         // last is the index of the final usable byte, so the loop reads byte pairs (i, i+1) and a
         // trailing odd byte is skipped.
         int last = Math.min(length, dataPtr.length) - 1;
         int peak = 0;

         for(int i = 0; i < last; i += 2) {
            // The shift sign-extends the high byte, giving a signed sample; bytes 0x00 then 0x80
            // give -32768, whose absolute value 32768 is the largest peak possible.
            int sample = dataPtr[i] & 255 | dataPtr[i + 1] << 8;
            if (sample < 0) {
               sample = -sample;
            }

            if (sample > peak) {
               peak = sample;
            }
         }

         return peak;
      }
   }

   @Override
   public synchronized void onPlaybackAudioFrame(@NotNull AoqClientEngine.AoqAudioFrameData f) {
      Intrinsics.checkNotNullParameter(f, "f");
      long now = SystemClock.elapsedRealtime();
      // Frames flagged autoGenMute count as quiet whatever their data.
      if (!f.autoGenMute && this.peak(f) >= THRESHOLD) {
         this.lastLoud = now;
         if (this.audibleSince == 0L) {
            this.audibleSince = now;
            // Only the quiet-to-loud edge is reported; further loud frames just move lastLoud
            // forward.
            this.onChange.invoke(true, 0L);
         }
      } else {
         this.tick(now);
      }

   }

   public final synchronized void tick(long now) {
      // Loud from 1000 until a last loud frame at 3000, the first tick at 3400 or later reports
      // false with 2000.
      if (this.audibleSince != 0L && now - this.lastLoud >= HANGOVER_MS) {
         this.onChange.invoke(false, this.lastLoud - this.audibleSince);
         this.audibleSince = 0L;
      }

   }

   /**
    * Clears the stretch without calling onChange, so an open loud stretch ends with no false
    * report.
    */
   public final synchronized void reset() {
      this.audibleSince = 0L;
      this.lastLoud = 0L;
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      private Companion() {
      }
   }
}
