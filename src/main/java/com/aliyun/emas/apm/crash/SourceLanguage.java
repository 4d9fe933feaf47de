package com.aliyun.emas.apm.crash;

/**
 * The language an exception was raised in; the report carries its name.
 */
public enum SourceLanguage {
    Dart
}
