/*
 * A skinned widget whose first child is a text element that shows the given block.
 */
package unnamed;

public abstract class LabeledWidget extends SkinnedWidget {
	public LabeledWidget(final int width, final int height, final TextBlock block) {
		super(width, height);
		this.addChild(new TextElement(block));
	}
}
