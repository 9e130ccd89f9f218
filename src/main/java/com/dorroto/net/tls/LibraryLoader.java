package com.dorroto.net.tls;

/**
 * Loads versioned native libraries.
 *
 * @see com.dorroto.LibraryLoader
 */
public class LibraryLoader {

  /**
   * Loads a native library whose name carries the version suffix "-1.0-b0". So, if the library is
   * called "funk-xauth-foo", the library actually loaded is "funk-xauth-foo-1.0-b0".
   *
   * @param library The library name, excluding type or version (funk-xauth-foo).
   */
  public static void loadVersionedLibrary(String library) {
    // Only the version is added here, so "funk-tls" becomes "funk-tls-1.0-b0"; the platform prefix
    // and extension are left to com.dorroto.LibraryLoader.
    com.dorroto.LibraryLoader.loadLibrary(library + "-1.0-b0");
  }
}
