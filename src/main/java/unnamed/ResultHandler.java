/*
 * Command behind a dialog's confirm button. It gathers the owner's check-box states through
 * BoolCollector, fires them on load callback 4 and pops the owner.
 */
package unnamed;

final class ResultHandler implements Command2
{
    private final int count;
    private final DialogPanel owner;
    private final DialogPanel panel;

    ResultHandler(DialogPanel panel,  int count, DialogPanel owner)
    {
        this.panel = panel;
        this.count = count;
        this.owner = owner;
    }

    public final boolean execute()
    {
        BoolCollector boolcollector = new BoolCollector(count, panel.exclusive);
        owner.accept(boolcollector);
        Object obj;
        if(!boolcollector.exclusive)
            obj = boolcollector.flags;
        else
        {
            // single choice: report the index of the first checked entry
            int i;
            // With nothing checked, the loop ends at flags.length, and that index is the one
            // reported.
            for(i = 0; i < boolcollector.flags.length; i++)
                if(boolcollector.flags[i])
                    break;

            obj = new Integer(i);
        }
        LoadCallback.fire(4, obj);
        PanelManager.instance.pop(owner);
        return true;
    }

    public final boolean onDefaultKey()
    {
        // Does nothing on the default key and returns false.
        return false;
    }
}
