package com.zennotix.pii.scanner;

/**
 * Locates the native library before it is loaded.
 */
@FunctionalInterface
interface LibraryLocator {

  /**
   * Where the native library is to be loaded from.
   */
  LibraryLocation locate() throws PiiScannerUnavailableException;
}
