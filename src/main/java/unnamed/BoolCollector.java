package unnamed;

final class BoolCollector implements Visitor
{
    boolean done;
    boolean[] flags;
    private int index;

    BoolCollector(int count, boolean done)
    {
        flags = new boolean[count];
        index = 0;
        this.done = done;
    }

    public final void visitCheckBox( CheckBox box)
    {
        flags[index++] = box.checked;
    }

    public final void visitField(TextField2 textfield2)
    {
    }
}
