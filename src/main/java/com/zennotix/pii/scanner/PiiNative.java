package com.zennotix.pii.scanner;

import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The four exported C symbols as a JNA interface — the package's single list of symbol names.
 * {@code pii_scan}'s two out-parameters arrive as a {@link PointerByReference} and a
 * {@link LongByReference}, and {@link #free} takes the pointer/length pair.
 */
interface PiiNative extends Library {

  /**
   * The C return value is unsigned. Callers print it with Integer.toUnsignedString.
   */
  int abiVersion();

  Pointer engineInfo();

  /**
   * The output pointer and length are set by the native call. free takes that same pair back.
   */
  int scan(
      byte[] request, long requestLength, PointerByReference output, LongByReference outputLength);

  void free(Pointer buffer, long length);

  /** Fixed method-to-symbol table; an unmapped method fails fast here. */
  final class Symbols implements FunctionMapper {

    /**
     * Keys must equal the interface method names exactly. NativeLoader resolves every value at
     * load, so each new method needs an entry here.
     */
    static final Map<String, String> BY_METHOD =
        Map.of(
            "abiVersion",
            "pii_abi_version",
            "engineInfo",
            "pii_engine_info",
            "scan",
            "pii_scan",
            "free",
            "pii_free");

    static final Symbols INSTANCE = new Symbols();

    private Symbols() {}

    @Override
    public String getFunctionName(NativeLibrary library, Method method) {
      String symbol = BY_METHOD.get(method.getName());
      // An unmapped method fails instead of falling back to its Java name as the symbol.
      if (symbol == null) {
        throw new IllegalStateException("no native symbol is mapped to " + method.getName());
      }
      return symbol;
    }
  }
}
