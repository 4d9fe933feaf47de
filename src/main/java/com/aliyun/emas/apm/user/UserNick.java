/*
 * Immutable holder for an optional user nickname; null is accepted and returned unchanged.
 */
package com.aliyun.emas.apm.user;

import androidx.annotation.Nullable;

public class UserNick {
    private final String nick;

    public UserNick(@Nullable String nick) {
        this.nick = nick;
    }

    @Nullable
    public String getUserNick() {
        return nick;
    }
}
