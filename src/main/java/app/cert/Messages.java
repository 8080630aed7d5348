/*
 * Loads locale-specific strings from XML properties resources stored beside a class and writes
 * them into that class's static fields. forClass builds a bundle name from the class name and the
 * thread's or default locale, tries the most specific resource first, and caches the result under
 * that name. injectResources then fills the fields annotated with ResourceString. For nested
 * classes annotated the same way, injectFields fills every field, using keys prefixed with the
 * nested class names.
 */
package app.cert;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class Messages {
  private Properties properties;

  /**
   * Keyed by the full locale-qualified bundle name, so each class and locale pair is loaded from
   * the class loader only once.
   */
  private static Map cache = new HashMap();

  private static Locale defaultLocale= Locale.getDefault();
  private static ThreadLocal threadLocale= new ThreadLocal();

  public static void setDefaultLocale(Locale locale) {
    defaultLocale= locale;
  }

  /**
   * A locale stored in the thread-local value overrides the process-wide default for the current
   * thread only.
   */
  private static Locale currentLocale() {
    Locale locale= (Locale) threadLocale.get();
    return locale != null ? locale : defaultLocale;
  }

  private Messages(Properties properties) {
    this.properties = properties;
  }

  /**
   * Example: for app.cert.DatePatterns with locale pl_PL the base is "app/cert/DatePatterns_res",
   * and the candidates are "..._res_pl_PL", "..._res_pl" and then "..._res", each with
   * ".properties.xml" appended.
   */
  public static Messages forClass(Class clazz) {
    String name = clazz.getName().replace('.', '/') + "_res";

    String simpleName = null;
    String language = currentLocale().getLanguage();
    String country = currentLocale().getCountry();
    StringBuilder sb = new StringBuilder(name);
    // With an empty language the country is ignored and simpleName stays null, so only the base
    // name is tried.
    if (language != null && !language.equals("")) {
      sb.append("_").append(language);
      simpleName= sb.toString();
      if (country != null && !country.equals("")) {
        sb.append("_").append(country);
      }
    }
    String fullName= sb.toString();

    Messages msgs= (Messages) cache.get(fullName);
    if (msgs == null) {
      ClassLoader classLoader= clazz.getClassLoader();
      Properties properties= new Properties();
      List names= new ArrayList();
      names.add(fullName);
      // Prevents the same candidate being tried twice when the country is empty and simpleName
      // equals fullName.
      if (simpleName != null && !simpleName.equals(fullName))
        names.add(simpleName);
      names.add(name);
      for (Iterator i= names.iterator(); i.hasNext();) {
        InputStream stream= classLoader.getResourceAsStream(i.next() + ".properties.xml");
        if (stream != null) {
          try {
            // A resource that fails to parse is skipped silently, and the next less specific
            // candidate is tried.
            properties.loadFromXML(stream);
            msgs = new Messages(properties);
            // Caches the bundle under the requested full name even when a less specific file
            // supplied it, so later calls with that locale skip the search.
            cache.put(fullName, msgs);
            return msgs;
          } catch (Exception e) {
          }
        }
      }

      throw new RuntimeException(
              MessageFormat.format(
                      "No resource bundle found for class {0}", clazz.getName()
              )
      );
    }
    return msgs;
  }

  /**
   * Returns null when the key is absent, and both injection methods treat that null as an error.
   */
  public final String getString(String key) {
    return properties.getProperty(key);
  }

  /**
   * Field.set is called with a null target, so only static fields can be filled. A missing key for
   * any annotated field aborts injection with a RuntimeException.
   */
  public static void injectResources(Class clazz) {

    Messages messages= forClass(clazz);
    for (Field field : clazz.getDeclaredFields()) {
      try {
        if (field.isAnnotationPresent(ResourceString.class)) {
          String value = messages.getString(field.getName());
          if (value == null)
            throw new RuntimeException(MessageFormat.format("Resource string {0} not found", field.getName()));
          field.setAccessible(true);
          field.set(null, value);
        }
      } catch (IllegalAccessException e) {
        throw new RuntimeException(
                MessageFormat.format("Error initializing field {0}.{1}", clazz.getName(), field.getName()),
                e
        );
      }
    }
    // Only nested classes carrying ResourceString are handled. For example, a field "title" in
    // nested class Labels is read from key "Labels.title".
    for (Class embeddedClass : clazz.getDeclaredClasses()) {
      if (embeddedClass.isAnnotationPresent(ResourceString.class))
        injectFields(embeddedClass, messages, embeddedClass.getSimpleName() + ".");
    }
  }

  /**
   * Unlike injectResources, this fills every declared field without checking annotations, and it
   * recurses into all nested classes. For example, field x in Labels.Errors gets key
   * "Labels.Errors.x".
   */
  private static void injectFields(Class clazz, Messages messages, String keyPrefix) {
    for (Field field : clazz.getDeclaredFields()) {
      try {
          String value = messages.getString(keyPrefix + field.getName());
          if (value == null)
            throw new RuntimeException(MessageFormat.format("Resource string {0} not found", keyPrefix + field.getName()));
          field.setAccessible(true);
          field.set(null, value);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(
                MessageFormat.format("Error initializing field {0}.{1}", clazz.getName(), field.getName()),
                e
        );
      }
    }
    for (Class embeddedClass : clazz.getDeclaredClasses())
      injectFields(embeddedClass, messages, keyPrefix + embeddedClass.getSimpleName() + ".");
  }

}
