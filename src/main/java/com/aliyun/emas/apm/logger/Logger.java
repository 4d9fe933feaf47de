package com.aliyun.emas.apm.logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Leveled logging sink handed to every monitor part. Each of the five levels has a plain overload
 * and one that also takes a Throwable. getLogger derives a child logger for a sub tag, as the
 * registrar does with "MemMonitor", so one parent can give scoped loggers to several parts.
 */
public interface Logger {
    /**
     * Gets a child logger of the current Logger.
     *
     * @param subTag sub tag
     * @return child logger
     */
    @NotNull
    Logger getLogger(@NotNull String subTag);

    /**
     * logs a message with level VERBOSE
     *
     * @param msg log message
     */
    void v(@NotNull String msg);

    /**
     * logs a message with level VERBOSE
     *
     * @param msg       log message
     * @param throwable exception
     */
    void v(@NotNull String msg, @Nullable Throwable throwable);

    /**
     * logs a message with level DEBUG
     *
     * @param msg log message
     */
    void d(@NotNull String msg);

    /**
     * logs a message with level DEBUG
     *
     * @param msg       log message
     * @param throwable exception
     */
    void d(@NotNull String msg, @Nullable Throwable throwable);

    /**
     * logs a message with level INFO
     *
     * @param msg log message
     */
    void i(@NotNull String msg);

    /**
     * logs a message with level INFO
     *
     * @param msg       log message
     * @param throwable exception
     */
    void i(@NotNull String msg, @Nullable Throwable throwable);

    /**
     * logs a message with level WARN
     *
     * @param msg log message
     */
    void w(@NotNull String msg);

    /**
     * logs a message with level WARN
     *
     * @param msg       log message
     * @param throwable exception
     */
    void w(@NotNull String msg, @Nullable Throwable throwable);

    /**
     * logs a message with level ERROR
     *
     * @param msg log message
     */
    void e(@NotNull String msg);

    /**
     * logs a message with level ERROR
     *
     * @param msg       log message
     * @param throwable exception
     */
    void e(@NotNull String msg, @Nullable Throwable throwable);
}
