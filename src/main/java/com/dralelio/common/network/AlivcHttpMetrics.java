/*
 * Plain holder of five long millisecond timing fields, kept by @Keep from shrinking.
 */
package com.dralelio.common.network;

import androidx.annotation.Keep;

@Keep
class AlivcHttpMetrics {

  long connectTimeMs;

  long sendTimeMs;

  long responseTimeMs;

  long readTimeMs;

  long totalTimeMs;

  public AlivcHttpMetrics() {}
}
