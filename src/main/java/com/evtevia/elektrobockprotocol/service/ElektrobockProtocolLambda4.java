package com.evtevia.elektrobockprotocol.service;

import com.evtevia.elektrobockprotocol.model.TemperatureRecord;
import com.evtevia.utils.utils.ArrayUtils;

/**
 * Lambda adapter for {@link com.evtevia.utils.utils.ArrayUtils.Function}
 */
final class ElektrobockProtocolLambda4 implements ArrayUtils.Function {

  private final long from;

  private final long to;

  ElektrobockProtocolLambda4(long from, long to) {
    this.from = from;
    this.to = to;
  }

  @Override
  public Object apply(Object o) {
    return ElektrobockProtocol._lambda$onTemperatureStatisticsReceived$2(from, to, (TemperatureRecord) o);
  }
}
