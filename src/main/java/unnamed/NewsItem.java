package unnamed;

public final class NewsItem extends Widget implements Resizable, LayoutItem
{
    private boolean highlighted;
    private int rowHeight;
    private boolean expanded;
    private int animPos;
    private int flashPos;
    private int startTime;
    private GameImage icon;
    private TextBlock titleImage;
    private TextBlock titleImageSelected;
    private TextBlock bodyText;
    protected Prompt item;
    private CardFactory badge;
    private static int normalColor = 0xffffffff;
    private static int flashColor = 0xffdedede;

    public final void onTap(int x, int y)
    {
        // In an expanded row, a tap in the lower-right region (right third, lower half) opens the
        // "more" link instead of toggling.
        boolean isExpanding = expanded && x >= 2 * getWidth() / 3 && y >= getHeight() / 2;
        Button button = UiUtil.findItem("more", item.buttons);
        if(isExpanding && (button != null) && !UiUtil.isBlank(button.url))
        {
            try
            {
                AppUtils.openUrl(button.url);
            }
            catch(Exception ex) { }
            return;
        }
        // Restarting both timers replays the size animation and, for an unread item, the flash.
        expanded = !expanded;
        animPos = 0;
        flashPos = 0;
        startTime = (int)Clock.time;
        if(!item.read)
        {
            highlighted = true;
            item.read = true;
        }
    }

    public final void draw(GraphicsState gstate)
    {
        int textTop = rowHeight - 6;
        int iconWidth = badge == null ? 0 : badge.getWidth();
        int iconHeight = badge == null ? 0 : badge.getHeight();
        int badgeX = getWidth() - iconWidth - 10;
        int badgeY = textTop + bodyText.getHeight() + 4;
        // Expanded height adds the body text, a 4 px gap and the badge. Example: row 60, body 40,
        // no badge gives 104.
        int targetHeight = rowHeight + (bodyText.getHeight() + 4 + iconHeight);
        // grow or shrink the row over 750 ms
        if(animPos < 750)
        {
            int elapsed = (int)Clock.time - startTime;
            animPos = Math.min(elapsed, 750 );
            if(expanded)
                height = rowHeight + (animPos * (targetHeight - rowHeight)) / 750;
            else
                height = rowHeight + ((750 - animPos) * (targetHeight - rowHeight)) / 750;
        }
        boolean isOpen = expanded && animPos == 750;
        int fromColor = highlighted ? flashColor : normalColor;
        int toColor = normalColor;
        int color;
        if(flashPos < 750 && (highlighted))
        {
            int elapsed = (int)Clock.time - startTime;
            flashPos = Math.min( elapsed, 750);
            // fade from the flash colour back to the normal one
            float progress = flashPos / 750F;
            // Per-channel blend. Halfway through, the red channel goes from 0xde (222) toward 0xff
            // (255): 238.5, truncated to 238.
            double f2 = (toColor >> 16 & 0xff) * progress + (fromColor >> 16 & 0xff) * (1.0 - progress);
            double f3 = (toColor >> 8 & 0xff) * progress + (fromColor >> 8 & 0xff) * (1.0 - progress);
            double f4 = (toColor & 0xff) * progress + (fromColor & 0xff) * (1.0 - progress);
            color = 0xff000000 | ((int)f2 & 0xff) << 16 | ((int)f3 & 0xff) << 8 | (int)f4 & 0xff;
        } else
        {
            // Once the flash ends the highlight is dropped, so later frames use the plain read or
            // unread colour.
            highlighted = false;
            color = item.read ? normalColor : flashColor;
        }
        gstate.setColor(color);
        gstate.fillRow(0, getWidth(), getHeight());
        if(icon != null)
            icon.draw(gstate.graphics, rowHeight / 2, rowHeight / 2, 3);
        if(titleImageSelected != null && !item.read)
            gstate.drawItem(titleImageSelected);
        else
        if(titleImage != null)
            gstate.drawItem(titleImage);
        gstate.setColor(0xffd7d7d7);
        gstate.graphics.drawLine(0, getHeight() - 2, getWidth(), getHeight() - 2);
        gstate.setColor(0xffc7c7c7);
        gstate.graphics.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
        // the body is only drawn while animating or when fully expanded
        if(animPos < 750 || isOpen)
        {
            gstate.pushClip(0, 0, getWidth(), getHeight());
            gstate.drawItemAt(bodyText, 16, textTop);
            gstate.pushTranslate(badgeX, badgeY);
            if(badge != null)
                badge.render(gstate.graphics, 0, 0, (int)Clock.time / 80);
            gstate.popTranslate();
            gstate.popClip();
        }
    }

    public NewsItem(Widget widget, Prompt prompttext)
    {
        super(1, 1);
        highlighted = false;
        rowHeight = 60;
        animPos = 0;
        flashPos = 0;
        startTime = 0;
        item = prompttext;
        // Both timers start finished, so a new row is drawn collapsed and unflashed until its
        // first tap.
        animPos = 750;
        flashPos = 750;
        setSize( widget.getWidth(), rowHeight);
    }

    public final void setSize(int width, int height)
    {
        super.width = width;
        this.height = height;
        TextRenderer boldRenderer = ResourceCache.load(FontSizes.title());
        TextRenderer font = ResourceCache.load(FontSizes.body());
        TextRenderer boldRenderer1 = ResourceCache.load(FontSizes.selected());
        new StringBuffer().append("title = ").append(item.header).append(", text = ").append(item.footer).toString();
        titleImage = new TextBlock(item.header, boldRenderer, 55, 23, getWidth() - 75, 17, 2);
        titleImageSelected = new TextBlock(item.header, boldRenderer1, 55, 23, getWidth() - 75, 17, 2);
        // Body height is measured at the wrapped width, 32 px narrower than the row.
        int textLength = TextBlock.measureHeight(item.footer, font, getWidth() - 32);
        bodyText = new TextBlock(item.footer, font, 0, 0, getWidth() - 32, textLength, 2);
        String s = StatusText.text;
        new TextBlock(s, font, 0, 0, getWidth(), 16, 66);
    }

    public final void onShow()
    {
        location.visible = true;
        Button button;
        if((button = UiUtil.findItem("more", item.buttons)) != null)
        {
            if( !UiUtil.isBlank(button.url))
                badge = CardFactory.get(25, 0);
        }
        icon = ImageLoader.load(item.icon);
        if(icon == null)
            icon = CardFactory.get(22, 0);
    }

    public final void disable()
    {
        // Images are released here and reloaded by onShow.
        location.visible = false;
        badge = null;
        icon = null;
    }

    public final boolean isVisible()
    {
        return location.visible;
    }
}
