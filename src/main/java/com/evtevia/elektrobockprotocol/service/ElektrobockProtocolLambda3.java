package com.evtevia.elektrobockprotocol.service;

import android.util.Pair;

import com.evtevia.elektrobockprotocol.model.Program;

/**
 * Lambda adapter for {@link java.lang.Runnable}
 */
final class ElektrobockProtocolLambda3 implements Runnable {

  private final ElektrobockProtocol protocol;

  private final Program program;

  private final Pair pending;

  private final int status;

  ElektrobockProtocolLambda3(ElektrobockProtocol protocol, Program program, Pair pending, int status) {
    this.protocol = protocol;
    this.program = program;
    this.pending = pending;
    this.status = status;
  }

  @Override
  public void run() {
    protocol._lambda$scheduleProgramSegmentEndedBroadcast$1(program, pending, status);
  }
}
