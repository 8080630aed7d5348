package app.cert;

import javax.swing.JEditorPane;
import javax.swing.text.DefaultCaret;

public final class HtmlPane extends JEditorPane {

    public HtmlPane() {
        setEditable(false);
        setContentType("text/html");
        final DefaultCaret caret = (DefaultCaret) getCaret();
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    }
    
    @Override
    public final void setText(final String t) {
        super.setText(t);
        // ensures the viewer is scrolled to the top of document
        setCaretPosition(0);
    }
}
