/*
 * Shows a modal text-entry Form and blocks the calling thread until OK or Cancel is chosen. ask
 * builds the form and then calls showAndWait, which polls the volatile running flag. commandAction
 * clears that flag and sets result: OK returns the typed text, and Cancel returns the default.
 * Because ask blocks, calling it from the thread that delivers commands would keep commandAction
 * from ever running.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class TextInputForm
    implements CommandListener
{
    private Form form;
    private TextField textField = null;
    private Command okCommand;
    private Command cancelCommand;
    private MIDlet midlet;
    private volatile boolean running;
    private String result = "";
    private String defaultText;
    private String labels[];

    public final String ask(String defaultValue, String title, int maxLength, boolean password)
    {
        // Any length outside 1..255 is replaced by 255, so 0 or 300 both become 255.
        if(maxLength <= 0 || maxLength > 255)
            maxLength = 255;
        midlet = AppGuard.getMidlet();
        labels = new String[4];
        labels[0] = title;
        labels[1] = title;
        labels[2] = Strings.getString(Strings.OK);
        labels[3] = Strings.getString(Strings.CANCEL);
        form = new Form(labels[0]);
        defaultText = defaultValue;
        // The PASSWORD constraint masks the typed characters, and 0 allows any text.
        textField = new TextField("", defaultText, maxLength, password ? TextField.PASSWORD : 0);
        okCommand = new Command(labels[2], Command.OK, 1);
        cancelCommand = new Command(labels[3], javax.microedition.lcdui.Command.CANCEL, 2);
        // Exceptions while assembling the form are ignored, and the form is still shown.
        try
        {
            form.append(textField);
            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
        }
        catch(Exception e) { }
        showAndWait();
        return result;
    }

    // shows the form and blocks until a command is chosen
    private void showAndWait()
    {
        if(form == null)
            return;
        running = true;
        Display display = Display.getDisplay(midlet);
        // The current screen is cast to Canvas so that it can be restored once the form closes.
        Canvas curr = (Canvas)display.getCurrent();
        Display.getDisplay(midlet).setCurrent(form);
        // Polls every 30 ms until commandAction clears running.
        while(running) 
            if(30L <= 0L)
                Thread.yield();
            else
                try
                {
                    Thread.sleep(30L);
                }
                catch(InterruptedException interruptedexception) { }
        display.setCurrent(curr);
        // Clearing form makes a later showAndWait return at once unless ask builds a new one.
        form = null;
        cancelCommand = null;
        okCommand = null;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Commands are matched by identity against the two created in ask.
        if(command == okCommand)
        {
            result = textField.getString();
            running = false;
        } else
        if(command == cancelCommand)
        {
            // Cancel yields the defaultValue given to ask, not an empty string.
            result = defaultText;
            running = false;
        }
    }
}
