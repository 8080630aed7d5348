/*
 * Classifies the running system from the os.name and os.arch properties and splits
 * java.library.path into its folders. Each call to current reads the property again, so isUnix and
 * isLinux follow it.
 */
package app.cert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The operating system the program runs on. */
public enum OsType {
  WINDOWS, MAC, LINUX;

  /** Returns the current operating system. */
  public static OsType current() {
    String name = currentOs().toLowerCase(Locale.ROOT);
    if (name.startsWith("windows"))
      return WINDOWS;
    // Any name not matched as Windows or Mac, an empty one included, counts as LINUX, so isUnix is
    // true for it.
    if (name.startsWith("mac") || name.startsWith("darwin"))
      return MAC;
    return LINUX;
  }

  public static boolean isUnix() {
    return current() != WINDOWS;
  }

  public static boolean isLinux() {
    return current() == LINUX;
  }

  public static boolean is64Bit() {
    // Any "64" in the name counts, so "amd64" and "aarch64" are 64-bit; an empty arch is not.
    return currentArch().contains("64");
  }

  /** Returns the folders of java.library.path, in their order. */
  public static List<String> getLibraryPaths() {
    List<String> paths = new ArrayList<>();
    String libraryPath = System.getProperty("java.library.path", "");
    for (String path : libraryPath.split(File.pathSeparator))
      if (!path.isEmpty())
        paths.add(path);
    return paths;
  }

  public static String currentOs() {
    return System.getProperty("os.name", "");
  }

  public static String currentArch() {
    return System.getProperty("os.arch", "");
  }
}
