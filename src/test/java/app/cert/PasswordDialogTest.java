/*
 * Reuses one PasswordDialog for two prompts, the first with a minimum length of four and the
 * second with zero, and checks that the second prompt accepts a two-character PIN with OK enabled.
 * Each prompt is answered by a Swing timer that fires while the modal dialog shows.
 */
package app.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

class PasswordDialogTest {

    @Test
    void aLaterPromptDoesNotKeepAnEarlierMinimumLength() throws Exception {
        PasswordDialog dialog = new PasswordDialog();
        boolean[] okEnabled = new boolean[2];
        String[] answers = new String[2];
        // askPassword blocks inside the event thread while its modal dialog runs a nested event
        // loop. That is why the timers, started before each call, can still fire and answer it.
        SwingUtilities.invokeAndWait(() -> {
            answer(dialog, "1234", okEnabled, 0);
            answers[0] = new String(dialog.askPassword(null, "PIN", "Test", 4));
            answer(dialog, "12", okEnabled, 1);
            answers[1] = new String(dialog.askPassword(null, "PIN", "Test", 0));
        });
        assertEquals("1234", answers[0]);
        assertEquals("12", answers[1]);
        assertTrue(okEnabled[0]);
        assertTrue(okEnabled[1], "OK is enabled for a short PIN when no minimum length is asked");
    }

    /** Types the text into the prompt once it shows, notes whether OK is enabled, and chooses OK. */
    private static void answer(PasswordDialog dialog, String text, boolean[] okEnabled, int index) {
        Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            // The timer polls every 100 ms until the field is on screen and stops only after
            // answering, so each timer answers exactly one prompt.
            if (!dialog.passwordField.isShowing())
                return;
            timer.stop();
            dialog.passwordField.setText(text);
            // Read after setText, so the enabled state reflects the length rule applied to this
            // text.
            okEnabled[index] = dialog.okButton.isEnabled();
            dialog.optionPane.setValue(dialog.okButton);
        });
        timer.start();
    }
}
