package com.evtevia.elektrobockprotocol.service;

/**
 * Lambda adapter for {@link java.lang.Runnable}
 */
final class ElektrobockProtocolLambda2 implements Runnable {

  private final ElektrobockProtocol protocol;

  ElektrobockProtocolLambda2(ElektrobockProtocol protocol) {
    this.protocol = protocol;
  }

  @Override
  public void run() {
    protocol._lambda$onQueueEmpty$0();
  }
}
