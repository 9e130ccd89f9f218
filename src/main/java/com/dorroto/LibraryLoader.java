package com.dorroto;

/**
 * Loads native libraries by base name.
 */
public class LibraryLoader {

  /**
   * Loads a native library; the platform adds its prefix and extension, so "funk-tls-1.0-b0" is
   * libfunk-tls-1.0-b0.so on Linux.
   *
   * @param library The library's base name.
   */
  public static void loadLibrary(String library) {
    // Throws UnsatisfiedLinkError when no such library is on java.library.path.
    System.loadLibrary(library);
  }
}
