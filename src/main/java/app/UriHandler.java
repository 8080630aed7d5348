package app;

import java.awt.Desktop;
import java.net.URI;
import java.util.function.Consumer;

/**
 * Passes the URI that the desktop opens this program with to a listener.
 */
public final class UriHandler {

  /**
   * Sets the listener of the desktop's open-URI events, where the platform has them; null removes it.
   */
  public static void setListener(Consumer<URI> listener) {
    if (!Desktop.isDesktopSupported())
      return;
    Desktop desktop = Desktop.getDesktop();
    if (desktop.isSupported(Desktop.Action.APP_OPEN_URI))
      desktop.setOpenURIHandler(listener != null ? event -> listener.accept(event.getURI()) : null);
  }
}
