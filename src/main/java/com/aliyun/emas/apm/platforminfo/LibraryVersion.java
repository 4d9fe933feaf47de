/*
 * Immutable name and version pair whose AutoValue-generated implementation supplies equals and
 * hashCode, so equal pairs collapse inside a Set.
 */
package com.aliyun.emas.apm.platforminfo;

import javax.annotation.Nonnull;

import com.google.auto.value.AutoValue;

@AutoValue
abstract class LibraryVersion {

  public static LibraryVersion create(String libraryName, String version) {
    return new AutoValue_LibraryVersion(libraryName, version);
  }

  @Nonnull
  public abstract String getLibraryName();

  @Nonnull
  public abstract String getVersion();
}
