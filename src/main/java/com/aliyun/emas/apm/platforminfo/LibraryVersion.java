package com.aliyun.emas.apm.platforminfo;

import ak.g_2;

import com.google.auto.value.AutoValue;

/**
 * AutoValue supplies equals and hashCode, so identical name/version pairs collapse in a Set.
 */
@AutoValue
abstract class LibraryVersion {

  public static LibraryVersion create(String libraryName, String version) {
    return new AutoValue_LibraryVersion(libraryName, version);
  }

  @g_2
  public abstract String getLibraryName();

  @g_2
  public abstract String getVersion();
}
