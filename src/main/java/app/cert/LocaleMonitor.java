/*
 * Polls the keyboard input locale and the Caps Lock state every 500 ms on a daemon timer and tells
 * registered listeners when either changes. A lazily created shared instance holds the last seen
 * locale and Caps Lock state. The timer task compares each fresh reading with the stored one,
 * notifies listeners, and only then stores the new value. The timer starts with the first
 * addListener and is cancelled when removeListener empties the list, so each add needs a matching
 * remove. The static getters also work on their own, without the instance.
 */
package app.cert;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.im.InputContext;
import java.awt.im.spi.InputMethodDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class LocaleMonitor {
	private static final Log logger = Log.forCallingClass();

	private static LocaleMonitor instance;
	public static LocaleMonitor getInstance() {
		if (instance == null) {
			instance = new LocaleMonitor();
		}
		return instance;
	}
	private LocaleMonitor() { }

	/**
	 * These initializers run when the instance is created, so the first poll fires only for values
	 * that differ from the readings taken then.
	 */
	Locale locale = getInputLocale();
	boolean capsLockOn = isCapsLockOn();

	public static Locale getInputLocale() {
		InputContext inputContext = InputContext.getInstance();
		try {
			return inputContext.getLocale();
		} finally {
			// The context is disposed once its locale has been read, even if getLocale throws.
			inputContext.dispose();
		}
	}

	private static boolean capsLockWarned;
	public static boolean isCapsLockOn() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		try {
			return toolkit.getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
		} catch (UnsupportedOperationException e) {
			if (!capsLockWarned) {
				capsLockWarned = true;
				logger.severeOf(e);
			}
			return false;
		}
	}

	private static boolean localesWarned;
	public static List getAvailableLocales() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		try {
			// The getter is looked up by name on the runtime toolkit class. Any failure (missing
			// method, failed call, null descriptor) is logged once and yields null, which callers
			// must treat as unknown.
			Method getter = toolkit.getClass().getMethod("getInputMethodAdapterDescriptor");
			InputMethodDescriptor descriptor = (InputMethodDescriptor)getter.invoke(toolkit);
			return Arrays.asList(descriptor.getAvailableLocales());
		} catch (Exception e) {
			if (!localesWarned) {
				localesWarned = true;
				logger.severeOf(e);
			}
			return null;
		}
	}

	private ArrayList listeners = new ArrayList();
	private Timer timer;

	public interface Listener {
		void localeChanged(Locale locale);
		void capsLockChanged(boolean capsLockOn);
	}

	public synchronized final void addListener(Listener listener) {
		listeners.add(listener);
		if (timer == null) {
			timer = new Timer(true);
			// First check runs immediately (delay 0), then every 500 ms.
			timer.schedule(new TimerTask() {
				public final void run() {
					Locale locale = getInputLocale();
					if (!StringUtils.objectsEqual(LocaleMonitor.this.locale, locale)) {
						notifyListeners(new Notifier() {
							public final void apply(Listener li) {
								li.localeChanged(locale);
							}
						});
						LocaleMonitor.this.locale = locale;
					}
					boolean capsLock = isCapsLockOn();
					if (capsLock != capsLockOn) {
						notifyListeners(new Notifier() {
							public final void apply(Listener li) {
								li.capsLockChanged(capsLock);
							}
						});
						capsLockOn = capsLock;
					}
				}
			}, 0, 500);
		}
	}

	public synchronized final void removeListener(Listener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty() && timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * This uses the same lock as addListener and removeListener, so the list cannot change while
	 * the timer thread walks it.
	 */
	private synchronized void notifyListeners(Notifier notifier) {
		for (Object listener: listeners) {
			notifier.apply((Listener)listener);
		}
	}

	static interface Notifier {
		void apply(Listener listener);
	}
}
