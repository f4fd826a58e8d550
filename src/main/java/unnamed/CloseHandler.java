/*
 * Command for a dialog's close button: it fires load callback 4 with no payload, then pops the
 * dialog. The default key runs the same steps.
 */
package unnamed;

final class CloseHandler implements Command2
{
    private final DialogPanel  panel;

    CloseHandler(DialogPanel dialogPanel)
    {
        panel = dialogPanel;
    }

    public final boolean execute()
    {
        LoadCallback.fire(4);
        PanelManager.instance.pop(panel);
        return true;
    }

    public final boolean onDefaultKey()
    {
        return execute();
    }
}
