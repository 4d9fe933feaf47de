/*
 * Writes raw PCM bytes from audio frames to one file through a 64 KiB buffer. Writes and close are
 * serialized on the instance lock. Once close has run, later writes are dropped, and I/O errors in
 * either method are swallowed, so callers never see them.
 */
package com.zalbevio.aoq_realtime;

import com.alibaba.aoq.clientsdk.AoqClientEngine;


import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

final class PcmFile {
   @NotNull
   private final BufferedOutputStream out;
   /**
    * Set only by close; write checks it so nothing is sent to a closed stream.
    */
   private boolean closed;

   public PcmFile(@NotNull File file) throws FileNotFoundException {
      Intrinsics.checkNotNullParameter(file, "file");
      this.out = new BufferedOutputStream(new FileOutputStream(file), 65536);
   }

   public final synchronized void write(@NotNull AoqClientEngine.AoqAudioFrameData f) {
      Intrinsics.checkNotNullParameter(f, "f");
      if (!this.closed) {
         byte[] dataPtr = f.dataPtr;
         if (dataPtr == null) {
            return;
         } else {
            try {
               Integer dataSize = f.dataSize;
               // a non-positive dataSize means the whole buffer is used
               Integer size = dataSize > 0 ? dataSize : null;
               // A frame with dataSize 960 and a 1920-byte buffer writes 960 bytes, while a
               // dataSize of 3000 is cut to 1920 by the min below.
               int length = size != null ? size : dataPtr.length;
               this.out.write(dataPtr, 0, Math.min(length, dataPtr.length));
            } catch (Throwable e) {
            }
         }
      }
   }

   public final synchronized void close() {
      if (!this.closed) {
         this.closed = true;

         try {
            // Closing the buffered stream flushes whatever is still held in the 64 KiB buffer to
            // the file.
            this.out.close();
         } catch (Throwable e) {
         }
      }
   }
}
