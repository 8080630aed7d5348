/*
 * Finds PKCS#11 native libraries on the host and hands each loaded module to a listener. The
 * singleton's constructor builds a fixed table of per-platform library names. locateModules
 * gathers the existing vendor directories for the current OS plus the system library paths. Then,
 * for each table entry, loadLibrary turns the entry into an OS-specific file name and tries it in
 * each directory. At most one module per table entry reaches the listener, taken from the first
 * directory holding a file that loads.
 */
package app.cert;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public final class Pkcs11LibraryLocator {
  private static final Log log = Log.forCallingClass();

  // Used to hold PKCS#11 library metadata
  private List libraries = new ArrayList();

  private static Pkcs11LibraryLocator instance;

  /**
   * Receives each module as soon as it is loaded, in the order of the library table.
   */
  public interface ModuleListener {
    void moduleLocated(Pkcs11Module module);
  }

  public static Pkcs11LibraryLocator getInstance() {
    if (instance == null) {
      instance = new Pkcs11LibraryLocator();
    }
    return instance;
  }

  private Pkcs11LibraryLocator() {
    // Each entry holds the Windows, Linux and macOS library names, in that order.
    // A name containing a dot is used as the file name as is; a missing name
    // falls back to "lib" + the first entry, followed by the platform extension.
    libraries.add(new String[] {"IDPrimePKCS11"});

    libraries.add(new String[] {"eTPkcs11"});

    libraries.add(new String[] {"aetpkss1", "libaetpkss.so.3", "libaetpkss"});

    libraries.add(new String[] {"gclib"});

    libraries.add(new String[] {"pwpw-card-pkcs11", "pwpw-card-pkcs11", "pwpw-card-pkcs11.so"});

    libraries.add(new String[] {"OTLvP11", "otlv-pkcs11", "otlv-pkcs11"});

    libraries.add(new String[] {"OcsCryptoki"});

    libraries.add(new String[] {"dkck201"});

    libraries.add(new String[] {"enigmap11", "libencardp11", "libencardp11"});

    libraries.add(new String[] {"cmP11"});

    libraries.add(new String[] {"cvP11"});

    libraries.add(new String[] {"P11TCOS3SigG32", "libpkcs11tcos3SigG64-1.8.0", "libpkcs11tcos3SigG_x86_x64-1.8.0"});
    libraries.add(new String[] {"CCGraphiteP11", "libPKCS11Graphite", "libPKCS11Graphite"});

    libraries.add(new String[] {"Graphitep11"});

    libraries.add(new String[] {"ccpkip11"});

    libraries.add(new String[] {"cryptoCertum3PKCS"});
    libraries.add(new String[] {"cryptoCertumPKCS11"});

    libraries.add(new String[] {"SecureStorePkcs11"});

    libraries.add(new String[] {"ASignP11"});

    libraries.add(new String[] {"cryptoki"});

    libraries.add(new String[] {"personal"});

    libraries.add(new String[] {"bit4ipki"});
    libraries.add(new String[] {"bit4xpki"});

    libraries.add(new String[] {"beidpkcs11"});

    libraries.add(new String[] {"pkcs11_x86", "libpkcs11_x64", "libPkcs11"});

    libraries.add(new String[] {"opensc-pkcs11", "opensc-pkcs11", "opensc-pkcs11.so"});
  }

  /**
   * Directories are checked for existence on every call, so libraries installed after startup are
   * found on the next scan.
   */
  public final void locateModules(ModuleListener listener) {
    // Insertion order is kept and duplicates are dropped, so vendor directories are searched
    // before the general library paths, and a directory listed in both is searched once.
    Set paths = new LinkedHashSet();

    switch (OsType.current()) {
      case WINDOWS:
        String programFiles= System.getenv("ProgramFiles");
        addIfExists(paths, programFiles + "\\Gemalto\\IDGo 800 PKCS#11");
        addIfExists(paths, programFiles + "\\OpenSC Project\\OpenSC\\pkcs11");
        addIfExists(paths, programFiles + "\\Fujitsu\\mPollux DigiSign Client");
        addIfExists(paths, programFiles + "\\Personal\\bin");
        addIfExists(paths, programFiles + "\\Krajowa Izba Rozliczeniowa S.A\\CCAktywator");
        break;

      case MAC:
        addIfExists(paths, "/usr/local/lib");
        addIfExists(paths, "/usr/lib/ClassicClient");
        addIfExists(paths, "/usr/lib");
        addIfExists(paths, "/Library/PWPW-Card/lib");
        addIfExists(paths, "/Library/AWP/lib");
        addIfExists(paths, "/Library/OpenSC/lib");
        addIfExists(paths, "/Library/mPolluxDigiSign");
        addIfExists(paths, "/Applications/qdigidoc4.app/Contents/MacOS");
        addIfExists(paths, "/Applications/tokenadmin.app/Contents/Frameworks");
        addIfExists(paths, "/Applications/Charismathics");
        addIfExists(paths, "/Applications/Aplikacia_pre_eID.app/Contents/Pkcs11");
        break;

      case LINUX:
        addIfExists(paths, "/usr/lib/pkcs11");
        addIfExists(paths, "/usr/lib/ccs");
        addIfExists(paths, "/usr/local/AWP/lib");
        break;
    }

    // These paths are added without an existence check, unlike the vendor directories above.
    paths.addAll(OsType.getLibraryPaths());

    for (Iterator i = libraries.iterator(); i.hasNext();) {
      String[] desc= (String[]) i.next();
      Pkcs11Module module;
      if ((module= loadLibrary(desc, paths)) != null)
        listener.moduleLocated(module);
    }
  }

  /**
   * Keeps only directories that exist at the time of the call, which keeps the search list short.
   */
  private static void addIfExists(Collection path, String dir) {
    if (Files.exists(Paths.get(dir)))
      path.add(dir);
  }

  /**
   * Windows reads table index 0 with ".dll", macOS reads index 2 with ".dylib", and every other OS
   * reads index 1 with ".so". An IOException while loading is logged at CONFIG level and the next
   * directory is tried. Null means no directory held a file that loaded.
   */
  private static Pkcs11Module loadLibrary(String[] desc, Iterable paths) {
    String name;

    switch (OsType.current()) {
      case WINDOWS:
        name = libraryFileName(desc, 0, ".dll");
        break;

      case MAC:
        name = libraryFileName(desc, 2, ".dylib");
        break;

      default:
        name = libraryFileName(desc, 1, ".so");
        break;
    }

    for (Iterator i= paths.iterator(); i.hasNext();) {
      File file= new File((String) i.next(), name);
      if (file.isFile()) {
        try {
          final Pkcs11Module module= Pkcs11Module.getInstance(file);
          // loadInfo is only called to build this log line; when it returns false, the
          // manufacturer is logged as null.
          log.info("Using PKCS#11 library {0} by {1}", module.canonicalPath, module.loadInfo() ? module.manufacturer : null);
          return module;
        } catch (IOException e) {
          log.log(Level.CONFIG, e, "Error loading library {0}", file);
        }
      }
    }
    return null;
  }

  /**
   * Examples: {"aetpkss1","libaetpkss.so.3","libaetpkss"} gives "libaetpkss.so.3" on Linux and
   * "libaetpkss.dylib" on macOS. {"IDPrimePKCS11"} gives "IDPrimePKCS11.dll" on Windows and
   * "libIDPrimePKCS11.so" on Linux. {"opensc-pkcs11","opensc-pkcs11","opensc-pkcs11.so"} gives
   * "opensc-pkcs11.so" on both Linux and macOS.
   */
  private static String libraryFileName(String[] desc, int index, String extension) {
    String name = null;
    if (index < desc.length && (name = desc[index]) != null && name.contains(".")) {
      return name;
    } else {
      if (name == null)
        name= "lib" + desc[0];
      return name + extension;
    }
  }
}
