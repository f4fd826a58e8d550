/*
 * Drives DialogThread's alert, choice and form dialogs on an emulated display and checks what each
 * one hands to its Callback. Each test puts a "game" Form on screen and opens a dialog. It finds
 * the dialog's screen by waiting for the display to change, then calls commandAction directly as a
 * key press would. The shared callback stores the result under the result array's monitor and
 * awaitResult takes it on the test thread, so each awaitResult must follow exactly one onResult.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class DialogThreadTest {
    /**
     * result and done are touched only while holding result's monitor; done tells a delivered null
     * apart from no delivery at all, which the Cancel case needs.
     */
    private final Object[] result = new Object[1];
    private boolean done;
    private final Callback callback = new Callback() {
        public void onResult(Object r) {
            synchronized (result) {
                result[0] = r;
                done = true;
                result.notifyAll();
            }
        }
    };

    private Object awaitResult() throws InterruptedException {
        synchronized (result) {
            long end = System.currentTimeMillis() + 5000;
            // Polls in 50 ms waits so a missed notify cannot hang the test; after 5 s the
            // assertion below fails instead.
            while (!done && System.currentTimeMillis() < end) {
                result.wait(50);
            }
            assertTrue("no result handed to the callback", done);
            // Cleared so the next awaitResult waits for a fresh callback rather than reusing this
            // one.
            done = false;
            return result[0];
        }
    }

    /** What the display shows once it no longer shows was. */
    private static Displayable shown(Display d, Displayable was) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Flushes at least once, so a pending setCurrent is processed; after 5 s it returns
        // whatever is current, even if that is still was.
        do {
            MeTestSupport.flush(d);
        } while (d.getCurrent() == was && System.currentTimeMillis() < end);
        return d.getCurrent();
    }

    /** Waits until the display shows x. */
    private static void assertShows(Display d, Displayable x) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (d.getCurrent() != x && System.currentTimeMillis() < end) {
            MeTestSupport.flush(d);
        }
        assertSame(x, d.getCurrent());
    }

    private static Button b(String label) {
        // The tests only need the label, so the other three constructor arguments are left null.
        return new Button(label, null, null, null);
    }

    @Test
    public void aChoiceOpenedFromAnAlertsResultHandsItsIndexAndTheGameComesBack() throws Exception {
        MM m = MeTestSupport.newMidlet();
        Display d = Display.getDisplay(m);
        Form before = new Form("game");
        d.setCurrent(before);
        assertShows(d, before);
        final DialogThread dialogs = new DialogThread(m);
        final DialogThread[] choice = new DialogThread[1];

        DialogThread t = (DialogThread) dialogs.showAlert("Quit?", "Really?", new Button[]{b("Yes"), b("No")}, 1, new Callback() {
            public void onResult(Object r) {
                // The choice is opened inside the alert's callback, before the alert's result is
                // forwarded, so the second dialog has to follow the first on screen.
                choice[0] = (DialogThread) dialogs.showChoice("Back", "Pick one", new Button[]{b("red"), b("green"), b("blue")}, false, b("OK"), b("Cancel"), callback);
                callback.onResult(r);
            }
        });
        Displayable alert = shown(d, before);
        assertTrue(String.valueOf(alert), alert instanceof Alert);
        // No is button 1 of the alert, so this CANCEL command is expected to report index 1 rather
        // than null.
        t.commandAction(new Command("No", Command.CANCEL, 2), alert);
        assertEquals(new Integer(1), awaitResult());

        Form form = (Form) shown(d, alert);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        choice[0].commandAction(new Command("OK", Command.OK, 1), form);
        assertEquals(new Integer(2), awaitResult());
        // Once the chained dialog closes, the display must return to the game form, not to the
        // alert.
        assertShows(d, before);
    }

    @Test
    public void formHandsTheEnteredTextsAndCancelHandsNull() throws Exception {
        MM m = MeTestSupport.newMidlet();
        Display d = Display.getDisplay(m);
        Form before = new Form("game");
        d.setCurrent(before);
        assertShows(d, before);
        DialogThread dialogs = new DialogThread(m);
        // One text field, prefilled with "old"; the test overwrites it through the form's
        // TextField.
        TextInput[] fields = {new TextInput("Name", "old", true, false, null, null, 20)};

        DialogThread t = (DialogThread) dialogs.showForm("Profile", null, fields, b("OK"), b("Cancel"), callback);
        Form form = (Form) shown(d, before);
        ((TextField) form.get(0)).setString("Ann");
        t.commandAction(new Command("OK", Command.OK, 1), form);
        TextInput[] back = (TextInput[]) awaitResult();
        // OK hands back the TextInput array with value taken from the text typed into field 0.
        assertEquals("Ann", back[0].value);

        t = (DialogThread) dialogs.showForm("Profile", null, fields, b("OK"), b("Cancel"), callback);
        form = (Form) shown(d, before);
        t.commandAction(new Command("Cancel", Command.CANCEL, 2), form);
        // Cancel reports null, which awaitResult can tell apart from no result because done is
        // set.
        assertNull(awaitResult());
    }
}
