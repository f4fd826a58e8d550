package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/** Closes the interstitial ad form after its time: hands the form's listener, the MIDlet, a close command. */
final class DialogTimeoutTask extends TimerTask {
    private final Form form;

    DialogTimeoutTask(Form form) {
        this.form = form;
    }

    public final void run() {
        GameCanvas.midlet.commandAction(new Command("", Command.CANCEL, 1), form);
    }
}
