/*
 * A command listener whose commandAction ignores every command. ProfileInfo keeps one shared
 * instance, which also holds an array from ArrayFactory.createArray(6, 6).
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class NullCommandListener implements CommandListener {

    final ArrayFactory[] buffers = ArrayFactory.createArray(6, 6);

    public final void commandAction(Command c, Displayable d) {
    }

    NullCommandListener() {
    }
}
