package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Listens to the OK of MainCanvas.showAlert's Alert and ends its wait. */
final class AlertListener implements CommandListener {
    public void commandAction(Command command, Displayable displayable) {
        MainCanvas.clearAlertFlag(true);
    }
}
