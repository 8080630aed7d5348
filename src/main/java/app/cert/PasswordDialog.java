/*
 * Builds a reusable password prompt and shows it as a modal JOptionPane dialog with OK and Cancel.
 * askPassword resets the prompt and can keep OK disabled until a minimum length is typed. It also
 * subscribes to LocaleMonitor so that a language badge and a Caps Lock warning follow the keyboard
 * while the dialog is open. Monitor callbacks arrive on the timer thread and are moved to the
 * Swing event thread with invokeLater. When the dialog closes, a finally block removes the
 * listeners and disposes the dialog. The typed characters are returned only if OK was chosen.
 */
package app.cert;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class PasswordDialog {
	public Messages messages = Messages.forClass(getClass());

	private Icon icon;
	private JPanel panel = new JPanel();
	private JLabel promptLabel;
	JPasswordField passwordField;
	private Component capsSpacer;
	private JPanel capsPanel;
	private JLabel languageLabel;
	JLabel capsWarning;
	JButton okButton;
	private Object[] options;
	JOptionPane optionPane;

	public PasswordDialog() {
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel passwordRow = new JPanel();
		passwordRow.setLayout(new BoxLayout(passwordRow, BoxLayout.X_AXIS));
		passwordRow.setAlignmentX(Component.LEFT_ALIGNMENT);

		passwordField = new JPasswordField();
		passwordField.setAlignmentX(Component.LEFT_ALIGNMENT);
		passwordRow.add(passwordField);

		JToolTip toolTipLook = new JToolTip();

		capsPanel = new JPanel();
		capsPanel.setLayout(new BoxLayout(capsPanel, BoxLayout.Y_AXIS));
		// The badge panel takes a tooltip's background and border so it looks like a tooltip.
		capsPanel.setBackground(toolTipLook.getBackground());
		capsPanel.setBorder(toolTipLook.getBorder());

		languageLabel = new JLabel();
		// Width is the pixel width of "WW" in the label font, room for a two-letter language code.
		// The height is left at 0.
		capsPanel.setPreferredSize(new Dimension(
			languageLabel.getFontMetrics(languageLabel.getFont()).
			stringWidth("WW"), 0));
		languageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		capsPanel.add(languageLabel);

		capsSpacer = Box.createRigidArea(new Dimension(5, 0));
		passwordRow.add(capsSpacer);
		passwordRow.add(capsPanel);

		promptLabel = new JLabel();
		promptLabel.setLabelFor(passwordField);
		panel.add(promptLabel);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		panel.add(passwordRow);
		capsWarning = new JLabel(ComponentFactory.loadIcon("WarningItem.png"));
		capsWarning.setVisible(false);

		panel.add(Box.createRigidArea(new Dimension(0, 1)));
		panel.add(capsWarning);

		okButton = new JButton(messages.getString("ButtonPane.Ok.label"));
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// Setting the pane's value to the button itself makes it match options[0], which
				// askPassword checks after the dialog closes.
				optionPane.setValue(okButton);
			}
		});

		options = new Object[] {
			okButton,
			messages.getString("ButtonPane.Cancel.label")
		};

		icon = ComponentFactory.loadIcon("Login.png");
	}

	private void setCapsHintVisible(boolean value) {
		capsSpacer.setVisible(value);
		capsPanel.setVisible(value);
	}

	/**
	 * A null locale or an empty language code hides the badge. Otherwise, for example, a German
	 * locale shows "DE" with the display language as its tooltip.
	 */
	void updateLanguage(Locale locale) {
		String lang;
		if (locale == null) {
			setCapsHintVisible(false);
		} else if ((lang = locale.getLanguage()).isEmpty()) {
			setCapsHintVisible(false);
		} else {
			languageLabel.setText(lang.toUpperCase());
			languageLabel.setToolTipText(locale.getDisplayLanguage());
			setCapsHintVisible(true);
		}
		ComponentFactory.refreshTooltip(languageLabel);
	}

	public final char[] askPassword(Component parent,
		String prompt, String title, final int minLength)
	{
		promptLabel.setText(prompt);
		passwordField.setText(null);
		capsWarning.setText(messages.getString("Warning.capsLockOn"));

		DocumentListener lengthListener = null;
		// With minLength 4, every insert or removal re-checks the document length, so OK is
		// enabled only once 4 or more characters are present.
		if (minLength > 0) {
			okButton.setEnabled(false);
			passwordField.getDocument().addDocumentListener(
				lengthListener = new DocumentListener() {
					public final void insertUpdate(DocumentEvent e) {
						updateOkButton();
					}
					public final void removeUpdate(DocumentEvent e) {
						updateOkButton();
					}
					public final void changedUpdate(DocumentEvent e) {
						updateOkButton();
					}
					private void updateOkButton() {
						okButton.setEnabled(
							passwordField.getDocument().getLength()
							>= minLength);
					}
				});
		} else {
			okButton.setEnabled(true);
		}

		// With no icon, the question message type lets the pane fall back to the look-and-feel's
		// question icon.
		optionPane = new JOptionPane(panel,
			icon != null
				? JOptionPane.PLAIN_MESSAGE
				: JOptionPane.QUESTION_MESSAGE,
			JOptionPane.OK_CANCEL_OPTION, icon, options, options[0]);

		final JDialog dialog = optionPane.createDialog(parent, title);
		// Each time the dialog window regains focus, focus goes back to the password field.
		dialog.addWindowFocusListener(new WindowAdapter() {
			public final void windowGainedFocus(WindowEvent e) {
				passwordField.requestFocusInWindow();
			}
		});

		List locales = LocaleMonitor.getAvailableLocales();
		// An unknown locale list counts as multiple, so the badge is hidden only when exactly one
		// locale is known.
		final boolean multipleLocales =
			locales == null ||
			locales.size() > 1;

		LocaleMonitor.Listener localeListener = new LocaleMonitor.Listener() {
			public final void localeChanged(final Locale locale) {
				if (multipleLocales) {
					SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							updateLanguage(locale);
						}
					});
				}
			}
			public final void capsLockChanged(boolean value) {
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						capsWarning.setVisible(value);
						// The dialog is repacked because showing or hiding the warning changes its
						// height.
						dialog.pack();
					}
				});
			}
		};
		LocaleMonitor.getInstance().addListener(localeListener);
		// The initial badge and warning are set directly, because the monitor reports only changes
		// against its own stored values.
		updateLanguage(
			multipleLocales ? LocaleMonitor.getInputLocale() : null);
		capsWarning.setVisible(LocaleMonitor.isCapsLockOn());
		dialog.pack();

		try {
			// The dialog from createDialog is modal, so this call blocks until the user closes it.
			dialog.setVisible(true);
		} finally {
			LocaleMonitor.getInstance().removeListener(localeListener);
			passwordField.getDocument().removeDocumentListener(lengthListener);
			dialog.dispose();
		}

		Object optionValue = optionPane.getValue();
		// Cancel, closing the window, or any value other than the OK button gives null.
		if (optionValue == null || !optionValue.equals(options[0])) {
			return null;
		} else {
			return passwordField.getPassword();
		}
	}
}
