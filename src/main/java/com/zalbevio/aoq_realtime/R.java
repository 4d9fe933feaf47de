package com.zalbevio.aoq_realtime;

public final class R {
   private R() {
   }
}
