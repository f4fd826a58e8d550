package unnamed;

/** The exclusive choice of a DialogPanel: one radio CheckBox per option, exactly one checked (the first at start). */
public final class ChoiceGroup2 extends LinearLayout implements Command2 {
	private final CheckBox[] boxes;
	private int selected;

	public ChoiceGroup2(final String[] options) {
		super(0);
		this.boxes = new CheckBox[options.length];
		for (int i = 0; i < options.length; ++i) {
			this.boxes[i] = new CheckBox(options[i], this);
			// The group is as wide as its widest box.
			this.width = Math.max(this.width, this.boxes[i].getWidth());
		}
		for (int i = 0; i < options.length; ++i) {
			this.addChild(this.boxes[i]);
		}
		if (options.length > 0) {
			this.boxes[0].checked = true;
		}
	}

	/** A box was toggled: the newly checked one becomes the choice; the choice cannot be unchecked. */
	public final boolean execute() {
		// Picks a checked box other than the old choice. When the old choice was unchecked
		// instead, none is found and the second loop checks it again.
		for (int i = 0; i < this.boxes.length; ++i) {
			if (i != this.selected && this.boxes[i].checked) {
				this.selected = i;
			}
		}
		for (int i = 0; i < this.boxes.length; ++i) {
			this.boxes[i].checked = i == this.selected;
		}
		return true;
	}

	public final boolean onDefaultKey() {
		return false;
	}
}
