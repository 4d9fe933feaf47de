/*
 * Shares one SecureRandom, created when the class loads, through a singleton getter and a public
 * static field that both return the same object.
 */
package app.security;

import org.jetbrains.annotations.NotNull;

import java.security.SecureRandom;

public final class SecureRandomHolder {
    @NotNull
    public static final SecureRandomHolder INSTANCE = new SecureRandomHolder();

    @NotNull
    public static final SecureRandom random = new SecureRandom();

    @NotNull
    public final SecureRandom getRandom() {
        return random;
    }
}
