package com.zennotix.pii.scanner;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Where the native scanner library is to be loaded from: either a path named by the system
 * property {@code pii.scanner.library.path}, or the bundled resource for this platform, extracted
 * by JNA. An extracted copy is temporary and is removed by {@link #discardIfTemporary}.
 */
record LibraryLocation(Path path, boolean temporary) {
  LibraryLocation {
    Objects.requireNonNull(path, "path");
    // A relative path would be resolved against the library search path rather than a known
    // location.
    if (!path.isAbsolute()) {
      throw new IllegalArgumentException("the library path must be absolute: " + path);
    }
  }

  /** Resolves the override when present, else the bundled resource. */
  static LibraryLocation resolve(String override, ClassLoader resources)
      throws PiiScannerUnavailableException {
    // JNA's Platform supplies the host check.
    return resolve(override, resources, Platform.isWindows());
  }

  /**
   * {@link #resolve(String, ClassLoader)} with the Windows check as a parameter, so the Windows
   * branch can run on any host.
   *
   * <p>The override must be an absolute file path or an existing directory.
   */
  static LibraryLocation resolve(String override, ClassLoader resources, boolean windows)
      throws PiiScannerUnavailableException {
    // A null, empty or whitespace-only override counts as unset and falls back to the bundled
    // library.
    return (override != null && !override.isBlank())
        ? overridden(override, windows) : bundled(resources);
  }

  /**
   * Removes the temporary copy, when there is one. No-op for an override, which is the caller's
   * file.
   */
  void discardIfTemporary() {
    // An override is never deleted.
    if (!temporary) {
      return;
    }
    try {
      File file = path.toFile();
      // Done when the delete works or the file is already gone.
      if (file.delete() || !file.exists()) {
        return;
      }
      // The copy could not be deleted: leave a marker file next to it.
      new File(file.getParentFile(), file.getName() + ".x").createNewFile();
    } catch (IOException | RuntimeException e) {
      // Best effort only; a cleanup failure must not replace the load outcome.
    }
  }

  private static LibraryLocation overridden(String override, boolean windows)
      throws PiiScannerUnavailableException {
    Path given;
    try {
      // Text that is not a valid path on this platform is treated like a relative path and gets
      // the generic message below.
      given = Path.of(override);
    } catch (InvalidPathException e) {
      given = null;
    }
    if (given != null && given.isAbsolute()) {
      // A path that does not exist is taken as a file name. A directory gets the platform's mapped
      // name, for example pii_scanner_ffi.dll on Windows or libpii_scanner_ffi.so on Linux.
      Path file = Files.isDirectory(given)
          ? given.resolve(System.mapLibraryName(NativeLoader.LIBRARY_NAME)) : given;
      // On Windows a file name without a usable extension cannot be loaded as given.
      if (windows && !hasUsableExtension(file)) {
        throw loadFailed("the native library " + file + " named by the system property "
            + PiiScanner.LIBRARY_PATH_PROPERTY + " is not an existing directory, and as a file name"
            + " it has no usable file extension: on Windows, name an existing directory or the file"
            + " with its extension (such as " + NativeLoader.LIBRARY_NAME + ".dll)");
      }
      // This comes after the Windows check, so a missing file without an extension gets the
      // extension message first.
      if (!Files.isRegularFile(file)) {
        throw loadFailed("the native library " + file + " named by the system property "
            + PiiScanner.LIBRARY_PATH_PROPERTY + " does not exist");
      }
      // Not temporary: discardIfTemporary leaves the caller's file alone.
      return new LibraryLocation(file, false);
    }
    throw loadFailed("the system property " + PiiScanner.LIBRARY_PATH_PROPERTY
        + " must be one absolute file or directory path");
  }

  private static boolean hasUsableExtension(Path file) {
    Path fileName = file.getFileName();
    // A root path such as C:\ has no file name.
    if (fileName == null) {
      return false;
    }
    String name = fileName.toString();
    // The name needs a dot after its first character and must not end in a dot or space. Windows
    // strips trailing dots and spaces. For example, "pii.dll" passes, while "pii", ".dll" and
    // "pii." fail.
    return name.indexOf('.') > 0 && !name.endsWith(".") && !name.endsWith(" ");
  }

  private static LibraryLocation bundled(ClassLoader resources)
      throws PiiScannerUnavailableException {
    // For example, "linux-x86-64/libpii_scanner_ffi.so".
    String resource =
        Platform.RESOURCE_PREFIX + "/" + System.mapLibraryName(NativeLoader.LIBRARY_NAME);
    URL url = resources.getResource(resource);
    // Checked before extraction so a missing platform gets its own message.
    if (url == null) {
      throw loadFailed("no native library for platform " + Platform.RESOURCE_PREFIX);
    }
    File file = extract(resource, resources);
    Path path;
    try {
      path = file.toPath().toAbsolutePath();
    } catch (RuntimeException e) {
      throw loadFailed("the bundled native library for platform " + Platform.RESOURCE_PREFIX
          + " has no usable path");
    }
    // Marked temporary only when the file is a separate copy, so the bundled resource itself is
    // never deleted.
    return new LibraryLocation(path, isExtractedCopy(url, path));
  }

  /**
   * Whether {@code returned} is a copy extracted from {@code resource} rather than the resource
   * file itself. A file carrying the library's own name, or an inconclusive comparison, counts as
   * not a copy.
   */
  static boolean isExtractedCopy(URL resource, Path returned) {
    Path name = returned.getFileName();
    // A file with the library's own name is taken as the resource in place and is never deleted.
    // Every doubtful case below also returns false, leaving the file undeleted.
    if (name == null
        || name.toString().equalsIgnoreCase(System.mapLibraryName(NativeLoader.LIBRARY_NAME))) {
      return false;
    }
    // A resource that is not a plain file, such as one inside a jar, can only be loaded through a
    // copy.
    if (!"file".equalsIgnoreCase(resource.getProtocol())) {
      return true;
    }
    Path original;
    try {
      original = Path.of(resource.toURI());
    } catch (URISyntaxException | IllegalArgumentException | SecurityException e) {
      return false;
    }
    try {
      return !Files.isSameFile(original, returned);
    } catch (IOException | SecurityException e) {
      return false;
    }
  }

  private static File extract(String resource, ClassLoader resources)
      throws PiiScannerUnavailableException {
    File file;
    try {
      // The leading slash makes the resource path absolute for JNA.
      file = Native.extractFromResourcePath("/" + resource, resources);
    } catch (IOException e) {
      throw new PiiScannerUnavailableException(PiiScannerUnavailableException.Reason.LOAD_FAILED,
          "could not extract the bundled native library for platform " + Platform.RESOURCE_PREFIX, e);
    }
    if (file == null) {
      // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
      throw notExtracted(Boolean.getBoolean("jna.nounpack"));
    }
    return file;
  }

  /**
   * The failure for a bundled library JNA did not extract, naming {@code jna.nounpack} when that
   * property is the reason.
   */
  static PiiScannerUnavailableException notExtracted(boolean noUnpack) {
    String message = "the bundled native library for platform " + Platform.RESOURCE_PREFIX
        + " cannot be extracted";
    return loadFailed(noUnpack
        ? message + " because the system property jna.nounpack is true" : message);
  }

  private static PiiScannerUnavailableException loadFailed(String message) {
    return new PiiScannerUnavailableException(
        PiiScannerUnavailableException.Reason.LOAD_FAILED, message);
  }
}
