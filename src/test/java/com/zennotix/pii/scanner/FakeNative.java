package com.zennotix.pii.scanner;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A PiiNative for the error paths that the stand-in engine cannot produce. */
final class FakeNative implements PiiNative {

  int abi = 1;
  /** The engine info text, or null for a null pointer. */
  String engineInfo;
  int status;
  /** The scan's output buffer, or null for none. */
  Pointer output;
  long outputLength;
  final List<Pointer> freed = new ArrayList<>();

  static Memory memory(String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    Memory memory = new Memory(bytes.length + 1);
    memory.write(0, bytes, 0, bytes.length);
    memory.setByte(bytes.length, (byte) 0);
    return memory;
  }

  /** Answers a scan with this status and body. */
  FakeNative answer(int status, String body) {
    this.status = status;
    this.output = body == null ? null : memory(body);
    this.outputLength = body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
    return this;
  }

  @Override
  public int abiVersion() {
    return abi;
  }

  @Override
  public Pointer engineInfo() {
    return engineInfo == null ? null : memory(engineInfo);
  }

  @Override
  public int scan(byte[] request, long requestLength, PointerByReference out,
      LongByReference outLength) {
    out.setValue(output);
    outLength.setValue(outputLength);
    return status;
  }

  @Override
  public void free(Pointer buffer, long length) {
    freed.add(buffer);
  }
}
