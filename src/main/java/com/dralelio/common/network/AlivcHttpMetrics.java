package com.dralelio.common.network;

import keep.Preserve;

@Preserve
class AlivcHttpMetrics {

  long connectTimeMs;

  long sendTimeMs;

  long responseTimeMs;

  long readTimeMs;

  long totalTimeMs;

  public AlivcHttpMetrics() {}
}
