/*
 * Command for the OK button: execute and the default key both pop the message box and return true.
 */
package unnamed;

final class SystemMessageBoxHandler implements Command2
{
    private final SystemMessageBox box;

    SystemMessageBoxHandler(SystemMessageBox systemmessagebox)
    {
        box = systemmessagebox;
    }

    public final boolean execute()
    {
        PanelManager.instance.pop(box);
        return true;
    }

    public final boolean onDefaultKey()
    {
        PanelManager.instance.pop(box);
        return true;
    }
}
