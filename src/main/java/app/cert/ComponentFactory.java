/*
 * Static helpers for building Swing pieces (buttons, columns, button rows, icons) and for working
 * with windows, tooltips and the event dispatch thread. The builders only combine standard Swing
 * layouts and borders, and the EDT helpers let callers on any thread run UI code. runOnEdt does
 * not wait for the task, while callOnEdt blocks until it finishes and returns its result.
 */
package app.cert;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.xml.ws.Holder;

public class ComponentFactory {
	/**
	 * Puts a dot between parts, so ("a", "b", "c") gives "a.b.c" and no parts give an empty
	 * string.
	 */
	public static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(".");
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static JButton createButton(Messages bundle, String buttonKey,
		ActionListener listener, String actionCommand)
	{
		// The key is a prefix: "save" reads "save.label" and "save.tip" from the bundle.
		String buttonLabel = bundle.getString(buttonKey + ".label");
		String buttonTip = bundle.getString(buttonKey + ".tip");

		JButton button = new JButton(buttonLabel);
		button.setToolTipText(buttonTip);
		button.setActionCommand(actionCommand);
		button.addActionListener(listener);
		return button;
	}

	public static JPanel createColumn(Component... components) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		for (Component component: components) {
			panel.add(component);
		}
		return panel;
	}

	public static JPanel createButtonRow(JButton... buttons) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The leading glue takes the spare width and pushes the buttons to the right. Two buttons
		// give glue, first button, a 10-pixel gap, second button.
		panel.add(Box.createHorizontalGlue());

		for (int i = 0; i < buttons.length; i++) {
			if (i > 0) {
				panel.add(Box.createRigidArea(new Dimension(10, 0)));
			}
			panel.add(buttons[i]);
		}
		return panel;
	}

	public static URL getIconUrl(String name) {
		return ComponentFactory.class.getResource("/icons/" + name);
	}

	public static ImageIcon loadIcon(String name) {
		try {
			// Any exception while building the icon makes this return null, so callers must check
			// for null.
			return new ImageIcon(getIconUrl(name));
		} catch (Exception e) {
			return null;
		}
	}

	public static Window findWindow(Component component) {
		// Walks up the parent chain from the component itself. If no ancestor is a Window, it
		// falls back to JOptionPane's shared root frame.
		for (Component c = component; c != null; c = c.getParent()) {
			if (c instanceof Window) {
				return (Window)c;
			}
		}
		return JOptionPane.getRootFrame();
	}

	public static void setEnabledRecursive(Container container, boolean value) {
		// Only the descendants change. The container passed in keeps its own enabled state.
		for (Component component: container.getComponents()) {
			component.setEnabled(value);
			if (component instanceof Container) {
				setEnabledRecursive((Container)component, value);
			}
		}
	}

	public static void bindEscapeToClose(final JDialog dialog) {
		ActionListener hidingListener = new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				dialog.setVisible(false);
			}
		};
		// Escape only hides the dialog and does not dispose it. WHEN_IN_FOCUSED_WINDOW makes the
		// key work whichever child has focus.
		dialog.getRootPane().registerKeyboardAction(
			hidingListener,
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public static void refreshTooltip(Component component) {
		// Builds a mouse-moved event at the pointer's current position so the shared tooltip
		// manager updates the tooltip without real mouse movement. Screen coordinates are
		// converted to the component's own coordinates, and nothing is sent when the pointer is
		// outside the component.
		Point location = MouseInfo.getPointerInfo().getLocation();
		Point localPoint = new Point(location);
		SwingUtilities.convertPointFromScreen(localPoint, component);
		if (component.contains(localPoint)) {
			ToolTipManager.sharedInstance().mouseMoved(
				new MouseEvent(component, -1,
					System.currentTimeMillis(),
					0, localPoint.x, localPoint.y,
					location.x, location.y, 0, false, 0));
		}
	}

	public static void runOnEdt(final Runnable task) {
		// On the EDT the task runs at once, inside this call. On any other thread it is queued and
		// this call returns before the task runs.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	public static Object callOnEdt(final Callable task) {
		try {
			// On the EDT the task is called directly, because invokeAndWait cannot be used from
			// that thread.
			if (SwingUtilities.isEventDispatchThread()) {
				return task.call();
			} else {
				// The holders carry the task's return value or its exception out of the Runnable
				// back to this waiting thread.
				final Holder result = new Holder();
				final Holder failure = new Holder();
				SwingUtilities.invokeAndWait(new Runnable() {
					public final void run() {
						try {
							result.value = task.call();
						} catch (Exception e) {
							failure.value = e;
						}
					}
				});
				if (failure.value != null) {
					throw (Exception)failure.value;
				} else {
					return result.value;
				}
			}
		} catch (Exception e) {
			// Unchecked exceptions are rethrown unchanged. Checked ones, including interruption
			// while waiting, are wrapped in a RuntimeException.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}
}
