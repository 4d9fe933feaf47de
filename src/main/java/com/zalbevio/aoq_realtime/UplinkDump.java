/*
 * Opens a pair of PCM dump files, one for captured and one for published audio, both named with
 * the current local time. Before creating them, the constructor deletes older entries in the
 * directory, keeping only the last ten by name. Callers get the two writers with getCap and getPub
 * and shut both with close.
 */
package com.zalbevio.aoq_realtime;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;

final class UplinkDump {
   @NotNull
   private final PcmFile cap;
   @NotNull
   private final PcmFile pub;
   public static final int KEEP = 5;
   @NotNull
   public static final Companion Companion = new Companion(null);

   public UplinkDump(@NotNull File dir) throws FileNotFoundException {
      cleanup: {
         Intrinsics.checkNotNullParameter(dir, "dir");
         // listFiles gives null when dir cannot be listed, and pruning is then skipped.
         File[] files = dir.listFiles();
         if (files != null) {
            // sorted by name; all but the last 10 files are deleted
            List list = ArraysKt.sortedWith(files, new Comparator<File>() {
               @Override
               public final int compare(File a, File b) {
                  return ComparisonsKt.compareValues(a.getName(), b.getName());
               }
            });
            if (list != null) {
               // With 13 files, dropLast leaves the first 3 by name for deletion; with 10 or fewer
               // files it leaves none.
               list = CollectionsKt.dropLast(list, 10);
               if (list != null) {
                  Iterator iterator = list.iterator();

                  while(true) {
                     if (!iterator.hasNext()) {
                        break cleanup;
                     }

                     ((File)iterator.next()).delete();
                  }
               }
            }
         }
      }

      // Pruning runs before these two files exist, so up to twelve files can remain afterwards.
      // Two dumps started in the same second get the same names, and the new streams truncate the
      // earlier files.
      String ts = (new SimpleDateFormat("MMdd_HHmmss", Locale.US)).format(new Date());
      this.cap = new PcmFile(new File(dir, ts + "_cap.pcm"));
      this.pub = new PcmFile(new File(dir, ts + "_pub.pcm"));
   }

   @NotNull
   public final PcmFile getCap() {
      return this.cap;
   }

   @NotNull
   public final PcmFile getPub() {
      return this.pub;
   }

   /**
    * PcmFile.close returns at once when already closed, so repeated calls do nothing more.
    */
   public final void close() {
      this.cap.close();
      this.pub.close();
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      private Companion() {
      }
   }
}
