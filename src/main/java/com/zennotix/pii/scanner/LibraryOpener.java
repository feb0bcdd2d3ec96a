package com.zennotix.pii.scanner;

import java.nio.file.Path;

/**
 * Opens the native facade from a library path.
 */
@FunctionalInterface
interface LibraryOpener {
  /**
   * A LibraryLocation path is always absolute and, for an override, names the file rather than a
   * directory.
   */
  PiiNative open(Path path);
}
