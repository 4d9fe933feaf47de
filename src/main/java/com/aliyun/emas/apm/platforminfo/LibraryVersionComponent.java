package com.aliyun.emas.apm.platforminfo;

import com.aliyun.emas.apm.components.Component;

/**
 * A registrar's version entry: it joins the set of LibraryVersion that the user agent is built
 * from.
 */
public class LibraryVersionComponent {
    private LibraryVersionComponent() {
    }

    public static Component<?> create(String libraryName, String version) {
        return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }
}
