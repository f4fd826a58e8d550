package unnamed;

/** Visits the input widgets of a widget tree (Widget.accept). */
public interface Visitor {
	public abstract void visitCheckBox(CheckBox box);

	public abstract void visitField(TextField2 field);
}
