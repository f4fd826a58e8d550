/*
 * Holds one message entry and serializes it to a DataSink. writeTo writes id, title, header and
 * footer, then each optional image as a presence flag followed by its data. Next come the button
 * count (0 when buttons is null) and, per button, label, icon flag and icon, url and tag, and
 * finally the read flag. Any reader must follow this exact order.
 */
package unnamed;

import java.io.IOException;

public final class Prompt {

    public Prompt() {
    }

	public Prompt(int promptId, String headerText, String header, String footer, ImageRef icon, ImageRef headerIcon2, Button[] contentButtons, boolean read) {
        id = promptId;
        title = headerText;
        this.header = header;
        this.footer = footer;
        this.icon = icon;
        secondaryAction = headerIcon2;
        buttons = contentButtons;
        this.read = read;
    }

    public final void writeTo(DataSink w) throws IOException {
        w.writeInt(id);
        w.writeString(title);
        w.writeString(header);
        w.writeString(footer);
        w.writeBoolean(icon != null);
        if(icon != null) {
			icon.writeTo(w);
		}
        w.writeBoolean(secondaryAction != null);
        if(secondaryAction != null) {
			secondaryAction.writeTo(w);
		}
        w.writeInt(buttons == null ? 0 : buttons.length);
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				final Button btn = buttons[i];
				w.writeString(btn.label);
				w.writeBoolean(btn.icon != null);
				if (btn.icon != null)
					btn.icon.writeTo(w);
				w.writeString(btn.url);
				w.writeString(btn.tag);
			}
		}
        w.writeBoolean(read);
    }

    public final String toString() {
        // Gives the same text as Object.toString.
        return super.toString();
    }

    public int id;
    public String title;
    public String header;
    public String footer;
    public ImageRef icon;
    public ImageRef secondaryAction;
    public Button buttons[];
    public boolean read;
}
