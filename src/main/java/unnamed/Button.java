/*
 * Plain data holder for one button: label, optional icon, url and tag; DialogThread reads only
 * label.
 */
package unnamed;

public final class Button {

    public Button() {
    }

    public Button(String text, ImageRef icon, String url, String tag) {
        label = text;
		this.icon = icon;
		this.url = url;
		this.tag = tag;
    }

    public String label;
    public ImageRef icon;
    public String url;
    public String tag;
}
