/*
 * Reports which libraries and versions are present, as a user-agent string and as a JSON array.
 * The space-separated "name/version" text for the injected set is built once in the constructor
 * and kept as a prefix. Each getUserAgent call then appends whatever LibraryVersionRegistry holds
 * at that moment. getLibraryVersions only reads the injected set. component() lets the container
 * supply that set and the registry singleton.
 */
package com.aliyun.emas.apm.platforminfo;

import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.Dependency;

import java.util.Iterator;
import java.util.Set;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a user agent from the registered library versions, then adds any versions
 * LibraryVersionRegistry reports at the moment of each call.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {

  private final String userAgentPrefix;
  private final Set<LibraryVersion> libraryVersions;
  private final LibraryVersionRegistry versionSource;

  public DefaultUserAgentPublisher(
      Set<LibraryVersion> libraryVersions, LibraryVersionRegistry versionSource) {
    this.userAgentPrefix = buildUserAgent(libraryVersions);
    this.libraryVersions = libraryVersions;
    this.versionSource = versionSource;
  }

  /**
   * Joins entries as "name/version" with single spaces between them and none at the end, in the
   * set's iteration order. For example, {a 1.0, b 2.0} gives "a/1.0 b/2.0", and an empty set gives
   * "".
   */
  private static String buildUserAgent(Set<LibraryVersion> libraryVersions) {
    StringBuilder userAgent = new StringBuilder();
    Iterator<LibraryVersion> it = libraryVersions.iterator();
    while (it.hasNext()) {
      LibraryVersion libraryVersion = it.next();
      userAgent.append(libraryVersion.getLibraryName()).append('/').append(libraryVersion.getVersion());
      if (it.hasNext()) {
        userAgent.append(' ');
      }
    }
    return userAgent.toString();
  }

  @Nullable
  @Override
  public JSONArray getLibraryVersions() {
    // A null or empty set, or a JSONException while filling objects, returns null instead of an
    // empty array.
    if (libraryVersions != null && !libraryVersions.isEmpty()) {
      JSONArray versionsArray = new JSONArray();
      try {
        for (LibraryVersion libVersion : libraryVersions) {
          JSONObject versionObj = new JSONObject();
          versionObj.put("name", libVersion.getLibraryName());
          versionObj.put("version", libVersion.getVersion());
          versionsArray.put(versionObj);
        }
        return versionsArray;
      } catch (JSONException e) {
        return null;
      }
    }
    return null;
  }

  @Override
  public String getUserAgent() {
    // Registry versions are rebuilt on every call, so libraries registered after construction
    // still show up after the fixed prefix.
    if (versionSource.getVersions().isEmpty()) {
      return userAgentPrefix;
    }
    return userAgentPrefix + ' ' + buildUserAgent(versionSource.getVersions());
  }

  /**
   * Depends on the set of all LibraryVersion components, so each registrar's version entry is
   * included in the prefix.
   */
  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(container -> createPublisher(container))
        .build();
  }

  private static UserAgentPublisher createPublisher(ComponentContainer container) {
    return new DefaultUserAgentPublisher(
        container.setOf(LibraryVersion.class), LibraryVersionRegistry.getInstance());
  }
}
