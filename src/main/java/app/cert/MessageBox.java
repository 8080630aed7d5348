/*
 * Shows modal information and error messages through JOptionPane with a single localized OK
 * button. A period is added to messages that end without punctuation. The class is used only
 * through its static methods.
 */
package app.cert;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class MessageBox extends BaseDialog {
	/**
	 * Read once when the class loads and shared by both message kinds.
	 */
	private static final String okLabel =
		Messages.forClass(MessageBox.class).getString("Button.ok");

	private MessageBox() {
		super(null, true);
	}

	@Override
	public void actionPerformed(ActionEvent event) { }

	public static void showInfoDialog(Dialog dialog, String message) {
		// Uses the dialog's title as the message title. A null dialog gives a null title and no
		// parent.
		String title = dialog != null ? dialog.getTitle() : null;
		showInfo(dialog, message, title);
	}

	public static void showInfo(Component component, String message, String title) {
		JOptionPane.showOptionDialog(
			component, appendPeriod(message), title,
			JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
			null, new String[] { okLabel }, okLabel);
	}

	public static void showError(Component component, String message, String title) {
		JOptionPane.showOptionDialog(
			component, appendPeriod(message), title,
			JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
			null, new String[] { okLabel }, okLabel);
	}

	private static String appendPeriod(String message) {
		// "Saved" becomes "Saved.", while "Done!" or "Why?" stay unchanged. Null or empty messages
		// are returned as they are.
		int length;
		if (message != null && (length = message.length()) > 0 &&
			".?!:;".indexOf(message.charAt(length - 1)) < 0)
		{
			message += ".";
		}
		return message;
	}
}
