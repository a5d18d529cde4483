package com.evtevia.elektrobockprotocol.service;

/**
 * Lambda adapter for {@link java.lang.Runnable}
 */
final class ElektrobockProtocolLambda1 implements Runnable {

  private final ElektrobockProtocol protocol;

  ElektrobockProtocolLambda1(ElektrobockProtocol protocol) {
    this.protocol = protocol;
  }

  @Override
  public void run() {
    protocol.onHolidayModeEnded();
  }
}
