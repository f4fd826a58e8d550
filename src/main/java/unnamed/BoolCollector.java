/*
 * Visitor that copies the checked state of each visited check box, in visit order, into an array
 * sized at construction; text fields are skipped.
 */
package unnamed;

final class BoolCollector implements Visitor
{
    boolean exclusive;
    boolean[] flags;
    private int index;

    BoolCollector(int count, boolean exclusive)
    {
        flags = new boolean[count];
        index = 0;
        this.exclusive = exclusive;
    }

    public final void visitCheckBox( CheckBox box)
    {
        flags[index++] = box.checked;
    }

    public final void visitField(TextField2 textfield2)
    {
    }
}
