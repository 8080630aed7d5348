/*
 * Shows a certificate list, a read-only commitment text and Sign/Cancel buttons, and passes the
 * user's choice to a SigningListener. A SmartCardKeyProvider is built around an event handler over
 * the same list, and that handler asks the listener which certificates to accept. Sign stays
 * disabled until the selected item can sign. Pressing it looks up that certificate's private key
 * and hands both to onSign, sending any exception to showError. setBusy locks the panel and blocks
 * closing the dialog during work, then restores both and refreshes the list.
 */
package app.cert;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lt.meltelix.pki.signatures.ui.CertificateList;
import lt.meltelix.pki.signatures.ui.SecureKeyStoreEventHandler;

@SuppressWarnings("serial")
public final class SigningPanel extends JPanel implements ActionListener {
	private Messages bundle = Messages.forClass(getClass());
	public SmartCardKeyProvider keyProvider;
	String title;
	private SigningListener listener;
	private CertificatePanel certList;
	public JButton signButton;
	public JButton cancelButton;
	public JProgressBar progressBar;

	public interface SigningListener {
		boolean accepts(X509Certificate cert);
		void onSign(X509Certificate cert, PrivateKey key);
		void onCancel();
	}

	public enum Command {
		SIGN_DOCUMENT,
		CANCEL
	}

	public SigningPanel(
		final String title,
		final String commitment,
		final boolean signable,
		SigningListener listener)
	{
		setLayout(new BorderLayout());

		this.title = title;
		this.listener = listener;

		certList = new CertificatePanel();
		certList.setAlignmentX(Component.LEFT_ALIGNMENT);
		final CertificateList certificates = certList.certificateList;
		certificates.addListSelectionListener(new ListSelectionListener() {
			public final void valueChanged(ListSelectionEvent event) {
				CertificateList.Item selected = certificates.getSelectedItem();
				// Sign is enabled only for a non-null selection whose item reports it can sign.
				signButton.setEnabled(
					selected != null && selected.canSign());
			}
		});

		JLabel certPaneLabel = new JLabel(
			bundle.getString("Dialog.CertPane.label"));
		certPaneLabel.setLabelFor(certList);

		JPanel commitmentPane = new JPanel();
		commitmentPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		commitmentPane.setLayout(new BoxLayout(commitmentPane, BoxLayout.Y_AXIS));

		JTextArea textArea = new JTextArea(commitment);
		textArea.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		// Matching the pane background makes the non-editable, non-focusable text read as a label.
		textArea.setBackground(commitmentPane.getBackground());

		JScrollPane textAreaPane = new JScrollPane(textArea);
		textAreaPane.setPreferredSize(new Dimension(50, 50));
		textAreaPane.setBorder(null);
		commitmentPane.add(textAreaPane, BorderLayout.CENTER);
		commitmentPane.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(
					bundle.getString("Dialog.CommitmentPane.label")),
				BorderFactory.createEmptyBorder(1, 1, 1, 1)));

		signButton = ComponentFactory.createButton(
			bundle, "ButtonPane.Sign", this, Command.SIGN_DOCUMENT.name());
		signButton.setEnabled(false);
		cancelButton = ComponentFactory.createButton(
			bundle, "ButtonPane.Cancel", this, Command.CANCEL.name());

		JPanel buttonPane = ComponentFactory.createButtonRow(
			new JButton[] { signButton, cancelButton });

		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		// Index 0 puts the progress bar ahead of the buttons. It stays hidden until shown
		// elsewhere, and setBusy(false) hides it again.
		buttonPane.add(progressBar, 0);

		JPanel topPane = ComponentFactory.createColumn(
			certPaneLabel,
			Box.createRigidArea(new Dimension(0, 5)),
			certList,
			Box.createRigidArea(new Dimension(0, 5)),
			commitmentPane,
			Box.createRigidArea(new Dimension(0, 5)));

		// The handler's certificate filter delegates to the listener's accepts method.
		keyProvider = new SmartCardKeyProvider(
			new SecureKeyStoreEventHandler(certificates, true) {
				@Override
				public final boolean acceptsCertificate(X509Certificate cert) {
					return SigningPanel.this.listener.accepts(cert);
				}
			});

		add(topPane, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.SOUTH);
	}

	private boolean busy;
	public final void setBusy(boolean value) {
		// Calls that repeat the current state do nothing, so setBusy(true) twice locks only once.
		if (busy != value) {
			busy = value;

			setCursor(value ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);

			Window window = SwingUtilities.getWindowAncestor(this);
			// When hosted in a JDialog, the close button is ignored while busy and hides the
			// dialog when idle.
			if (window instanceof JDialog) {
				((JDialog)window).setDefaultCloseOperation(
					value
						? JDialog.DO_NOTHING_ON_CLOSE
						: JDialog.HIDE_ON_CLOSE);
			}

			if (value) {
				// Everything is disabled first, and then the progress bar is re-enabled so it does
				// not look greyed out.
				ComponentFactory.setEnabledRecursive(this, false);
				progressBar.setEnabled(true);
			} else {
				ComponentFactory.setEnabledRecursive(this, true);
				certList.certificateList.refresh();
				progressBar.setVisible(false);
				certList.requestFocusInWindow();
			}
		}
	}

	public final void showError(Throwable error) {
		Iterator iterator;
		// If the error is itself an Iterable whose first element is a Throwable, its elements are
		// walked. Otherwise the error is wrapped in a ThrowableIterable. The probe iterator is
		// used only for this test, and the loop gets a fresh one.
		Iterable throwables = error instanceof Iterable &&
			(iterator = ((Iterable)error).iterator()).hasNext() &&
			iterator.next() instanceof Throwable
				? (Iterable)error
				: new ThrowableIterable(error);
		for (Object item: throwables) {
			Throwable t = (Throwable)item;
			// The first PinException or SignatureError found ends handling, so later items are
			// never examined.
			if (t instanceof PinException) {
				PinException pinError = (PinException)t;
				PinException.ErrorCode errorCode = pinError.code;
				// Only non-retryable PIN errors are reported here.
				if (!errorCode.retryable) {
					MessageBox.showError(
						certList, pinError.getMessage(), title);
				}
				return;
			} else if (t instanceof SignatureError) {
				return;
			}
		}

		// Reached only when no PIN or signature error was found; the whole original error goes to
		// the generic dialog.
		ErrorDialog.showError(
			ComponentFactory.findWindow(this),
			bundle.getString("Error.signatureCreationFailed"),
			error, title);
	}

	public final void actionPerformed(ActionEvent event) {
		// The action command is the Command name given to each button at creation, so valueOf maps
		// it back.
		switch (Command.valueOf(event.getActionCommand())) {
			case SIGN_DOCUMENT:
				CertificateList.Item selected =
					certList.certificateList.getSelectedItem();
				// A missing selection, or an item that cannot sign, shows a hint and stops without
				// calling the listener.
				if (selected == null || !selected.canSign()) {
					MessageBox.showInfo(this,
						bundle.getString("Error.chooseCertificate"),
						title);
					break;
				}

				try {
					final X509Certificate cert = selected.certificate;
					PrivateKey pk = SmartCardKeyProvider.privateKeyOf(cert);
					// With no private key for the certificate, the user is informed and onSign is
					// skipped.
					if (pk == null) {
						MessageBox.showInfo(this,
							bundle.getString("Error.noPrivateKey"),
							title);
						break;
					}

					listener.onSign(cert, pk);
				} catch (Exception e) {
					showError(e);
				}
				break;

			case CANCEL:
				listener.onCancel();
				break;
		}
	}
}
