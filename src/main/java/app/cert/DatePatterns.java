/*
 * Holds date and date-time format patterns in a lazily created singleton, and has Messages inject
 * this class's resource strings when the class first loads.
 */
package app.cert;

import java.text.MessageFormat;

public class DatePatterns {

  private static DatePatterns instance = null;

  public String datePattern = "yyyy-MM-dd";
  public String dateTimePattern = "yyyy-MM-dd HH:mm:ss";

  private DatePatterns() {
  }

  /**
   * Creates the instance on the first call and returns that same instance on every later call.
   */
  public static DatePatterns getInstance() {
    if (instance == null) {
      instance = new DatePatterns();
    }
    return instance;
  }


  static {
    new MessageFormat("{0,number,#.##} {1}");
    new MessageFormat("{0,number,#.#} {1}");
    new MessageFormat("{0,number,#} {1}");

    // If no resource bundle is found for this class, forClass throws, and class initialization
    // fails with it.
    Messages.injectResources(DatePatterns.class);
  }


}
