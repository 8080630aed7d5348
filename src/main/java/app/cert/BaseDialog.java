/*
 * Base for modal dialogs that fetch their text from a Messages object chosen by the runtime
 * subclass, and that place a content panel above a button panel. Each dialog registers itself as
 * its own component listener, so show and hide events reach its SyncHelper dispatcher. Subclasses
 * build buttons with createButton, which makes this dialog the ActionListener, and then call
 * addPanels.
 */
package app.cert;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;


public abstract class BaseDialog extends JDialog implements ActionListener, ComponentListener {

    protected Messages localizer;
    private SyncHelper dispatcher = new SyncHelper();

    public BaseDialog(Window owner, boolean retain) {
        super(owner, DEFAULT_MODALITY_TYPE);
        // Uses getClass(), so each subclass gets a localizer for its own class rather than for
        // BaseDialog.
        this.localizer = Messages.forClass(this.getClass());
        addComponentListener(this);
    }

    protected final void setLocalizedTitle(String baseline) {
        String title = this.localizer.getString("Dialog.title");
        // A null, empty or whitespace-only baseline leaves only the localized title; otherwise a
        // title "Certificate" and baseline "CA" give "Certificate - CA".
        if (baseline != null && !baseline.trim().equals("")) {
            this.setTitle(title + " - " + baseline);
            return;
        }
        this.setTitle(title);

    }

    protected final JButton createButton(String textId, String command) {
        return ComponentFactory.createButton(this.localizer, textId, this, command);
    }

    protected final void addPanels(JPanel contentPanel, JPanel buttonPanel) {
        Container c = getContentPane();
        // Content fills the centre of the BorderLayout and the buttons sit along the bottom edge.
        c.add(contentPanel, BorderLayout.CENTER);
        c.add(buttonPanel, BorderLayout.SOUTH);
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
        notifyVisibilityChanged(true);
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        notifyVisibilityChanged(false);
    }

    private void notifyVisibilityChanged(final boolean visible) {
        dispatcher.handle(new SyncHelper.Callback() {
        });
    }

    @Override
    public void setVisible(boolean visible) {
        // The dispatcher is skipped when the call would not change visibility, such as
        // setVisible(true) on a dialog already shown; super.setVisible still runs either way.
        if (this.isVisible() != visible) {
            dispatcher.handle(new SyncHelper.Callback() {
            });
        }
        super.setVisible(visible);
    }

}
