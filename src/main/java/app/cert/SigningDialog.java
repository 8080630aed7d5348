/*
 * Wraps a SigningPanel in a modal dialog titled from the panel. The panel's sign button becomes
 * the root pane default, so Enter triggers signing. The dialog is then packed to the panel's
 * preferred size.
 */
package app.cert;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

@SuppressWarnings("serial")
public final class SigningDialog extends JDialog {
	public SigningDialog(Frame frame, SigningPanel signingPanel) {
		super(frame, true);
		setTitle(signingPanel.title);

		getRootPane().setDefaultButton(signingPanel.signButton);

		Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.add(signingPanel, BorderLayout.CENTER);

		pack();
	}
}
