package com.aliyun.emas.apm.platforminfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The versions registered outside the components, read on each user agent. Nothing registers one
 * yet, so the set stays empty.
 */
public class LibraryVersionRegistry {
    private static final LibraryVersionRegistry instance = new LibraryVersionRegistry();

    private final Set<LibraryVersion> versions = new HashSet<>();

    public static LibraryVersionRegistry getInstance() {
        return instance;
    }

    public Set<LibraryVersion> getVersions() {
        return Collections.unmodifiableSet(versions);
    }
}
