package com.aliyun.emas.apm.logger;

import ip.l_2;
import ip.m_2;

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
    @l_2
    Logger getLogger(@l_2 String subTag);

    /**
     * logs a message with level VERBOSE
     *
     * @param msg log message
     */
    void v(@l_2 String msg);

    /**
     * logs a message with level VERBOSE
     *
     * @param msg       log message
     * @param throwable exception
     */
    void v(@l_2 String msg, @m_2 Throwable throwable);

    /**
     * logs a message with level DEBUG
     *
     * @param msg log message
     */
    void d(@l_2 String msg);

    /**
     * logs a message with level DEBUG
     *
     * @param msg       log message
     * @param throwable exception
     */
    void d(@l_2 String msg, @m_2 Throwable throwable);

    /**
     * logs a message with level INFO
     *
     * @param msg log message
     */
    void i(@l_2 String msg);

    /**
     * logs a message with level INFO
     *
     * @param msg       log message
     * @param throwable exception
     */
    void i(@l_2 String msg, @m_2 Throwable throwable);

    /**
     * logs a message with level WARN
     *
     * @param msg log message
     */
    void w(@l_2 String msg);

    /**
     * logs a message with level WARN
     *
     * @param msg       log message
     * @param throwable exception
     */
    void w(@l_2 String msg, @m_2 Throwable throwable);

    /**
     * logs a message with level ERROR
     *
     * @param msg log message
     */
    void e(@l_2 String msg);

    /**
     * logs a message with level ERROR
     *
     * @param msg       log message
     * @param throwable exception
     */
    void e(@l_2 String msg, @m_2 Throwable throwable);
}
