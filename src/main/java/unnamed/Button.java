package unnamed;

public final class Button {

    public Button() {
    }

    public Button(String text, ImageRef icon, String detail, String detailImage) {
        label = text;
		action = icon;
		this.detail = detail;
		tag = detailImage;
    }

    public String label;
    public ImageRef action;
    public String detail;
    public String tag;
}
