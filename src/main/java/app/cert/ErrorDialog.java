/*
 * Shows an error message in a dialog with an error icon, an OK button and a collapsible read-only
 * text area for technical details. Callers use the static showError methods, which turn a
 * Throwable into a details string, take a title from the owner window when none is given, build
 * the dialog, fill in message and details, show it and then dispose it. The dialog is the listener
 * for both buttons and tells them apart by action commands, which are the ErrorButton constant
 * names. Showing or hiding details changes the panel's visibility, the button's arrow marker and
 * the preferred size, then repacks.
 */
package app.cert;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * Generic error dialog with support for technical details.
 */
public final class ErrorDialog extends BaseDialog implements ActionListener {

    private JLabel messageLabel;
    private JTextArea techInfoArea;
    private JButton techInfoButton;
    private JPanel techInfoPanel;

    /**
     * The constant names double as the buttons' action commands, so renaming a constant changes
     * what actionPerformed matches.
     */
    enum ErrorButton {
        /**
         * Closes the dialog.
         */
        OK,
        /**
         * Toggles the details.
         */
        SHOW_TECH_INFO
    }

    private ErrorDialog(final Window owner, final String windowTitle) {
        super(owner, true);
        setLocalizedTitle(windowTitle);

        final JPanel iconPanel = new JPanel();
        iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
        iconPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        // If the icon lookup or adding it fails, the dialog is still built, just without the icon
        // and its 10-pixel spacer.
        try {
            final Icon errorIcon = UIManager.getIcon(ComponentFactory.join("OptionPane", "errorIcon"));
            iconPanel.add(new JLabel(errorIcon));
            iconPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        } catch (Exception ignore) {
            // nop
        }
        messageLabel = new JLabel();
        iconPanel.add(messageLabel);
        iconPanel.add(Box.createHorizontalGlue());

        techInfoPanel = new JPanel();
        techInfoArea = new JTextArea();
        techInfoArea.setLineWrap(true);
        techInfoArea.setWrapStyleWord(true);
        techInfoArea.setEditable(false);
        final JScrollPane scrollPane = new JScrollPane(techInfoArea);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        techInfoPanel.setLayout(new BorderLayout());
        techInfoPanel.add(scrollPane, BorderLayout.CENTER);
        // Details start hidden, which matches the " >>" marker and the 350x150 size set below.
        techInfoPanel.setVisible(false);

        final JButton okButton = createButton(ComponentFactory.join("ButtonPane", "Ok"), ErrorButton.OK.name());
        getRootPane().setDefaultButton(okButton);

        techInfoButton = createButton(ComponentFactory.join("ButtonPane", "TechnicalInfo"), ErrorButton.SHOW_TECH_INFO.name());
        // The marker is appended to the button's existing text here; actionPerformed later
        // rebuilds the text from the localized label so markers do not pile up.
        techInfoButton.setText(techInfoButton.getText() + " >>");

        final JPanel buttonPanel = ComponentFactory.createButtonRow(okButton, techInfoButton);

        addPanels(ComponentFactory.createColumn(iconPanel, techInfoPanel), buttonPanel);

        setPreferredSize(new Dimension(350, 150));
        pack();
    }

    private void setMessage(final String message, final String detailsMessage) {
        // The "<html>" prefix makes the label render the message as HTML, so long text wraps and
        // any markup inside the message is interpreted.
        messageLabel.setText("<html>" + message);
        techInfoArea.setText(detailsMessage);
    }


    /* --- ActionListener --- */

    @Override
    public final void actionPerformed(final ActionEvent e) {
        final String actionCommand = e.getActionCommand();
        // Compares against the enum names because those were given as action commands to
        // createButton in the constructor.
        if (actionCommand.equals(ErrorButton.OK.name())) {
            setVisible(false);
        } else if (actionCommand.equals(ErrorButton.SHOW_TECH_INFO.name())) {
            if (techInfoPanel.isVisible()) {
                techInfoPanel.setVisible(false);
                techInfoButton.setText(localizer.getString(ComponentFactory.join("ButtonPane", "TechnicalInfo", "label")) + " >>");
                // Collapsed size is 350x150, the same as at construction; expanded is 650x350 to
                // give the details area room.
                setPreferredSize(new Dimension(350, 150));
            } else {
                techInfoPanel.setVisible(true);
                techInfoButton.setText(localizer.getString(ComponentFactory.join("ButtonPane", "TechnicalInfo", "label")) + " <<");
                setPreferredSize(new Dimension(650, 350));
            }
            // pack is needed after changing the preferred size so the window actually resizes to
            // it.
            pack();
        }
    }

    /* --- static helpers --- */

    /**
     * Show error-dialog on top of component using supplied message and exception
     * details. Window-title will be taken from parentComponents window (if dialog)
     * or frame.
     *
     * @param parentComponent the parent component
     * @param message the message to display
     * @param e the exception to derive details from
     */
    public static void showError(final Window parentComponent, final String message, final Throwable e) {
        showMessage(parentComponent, message, ErrorDetails.describe(e));
    }

    public static void showError(final Window parentComponent, final String message, final Throwable e, final String windowTitle) {
        showMessage(parentComponent, message, ErrorDetails.describe(e), windowTitle);
    }

    /**
     * Show information on top of the window using message and additional details;
     * the title is taken from the window.
     *
     * @param owner the window component
     * @param message the message to display
     * @param additionalInfo the additional details
     */
    private static void showMessage(final Window owner, final String message, final String additionalInfo) {
        final String title = getWindowTitle(owner);
        showMessage(owner, message, additionalInfo, title);
    }

    /**
     * dispose runs only after setVisible(true) returns, so each call builds and releases its own
     * dialog.
     */
    private static void showMessage(final Window owner, final String message, final String additionalInfo, final String title) {
        final ErrorDialog dlg = new ErrorDialog(owner, title);
        dlg.setMessage(message, additionalInfo);
        dlg.setLocationRelativeTo(owner);
        dlg.setVisible(true);
        dlg.dispose();
    }

    /**
     * Only Frame and Dialog owners give a title; a null owner or any other Window type yields
     * null, which is passed on as the title.
     */
    private static String getWindowTitle(final Window window) {
        if (window != null) {
            if (window instanceof Frame) {
                return ((Frame) window).getTitle();
            }
            if (window instanceof Dialog) {
                return ((Dialog) window).getTitle();
            }
        }
        return null;
    }
}
