/*
 * Full-screen scrolling list of news items with a close button and a tiled footer. setTabs wraps
 * each complete prompt in a NewsItem, lays the panel out through setSize and shows the items. draw
 * stacks the items from -scrollOffset, accepts moves scrollOffset within the content, and onTap
 * forwards a tap to the item under it in that item's coordinates. listHeight, maxScroll and
 * footerY come from setSize and are shared by layout, drawing and hit testing.
 */
package unnamed;

import java.util.Vector;

public final class NewsList extends Panel implements Resizable, LayoutItem
{
    /**
     * Total item height seen by the last draw. The starting value of -1 makes the first draw treat
     * the height as changed.
     */
    private int lastHeight;
    private int hoverIndex;
    /**
     * Screen top of the last tapped item, as returned by tabOffset.
     */
    private int touchTab;
    private int listHeight;
    private int maxScroll;
    private int footerY;
    private int scrollOffset;
    private GameImage footerTile;
    private SkinnedWidget closeButton;
    private Vector tabs;

    public final boolean handleEvent(Event event)
    {
        boolean result = false;
        // Only event type 5 with key 0xffff0 closes the list; any other event is left unhandled.
        if(event.type == 5)
        {
            int key = event.key;
            if(key == 0xffff0)
            {
                PanelManager.instance.pop(this);
                result = true;
            }
        }
        return result;
    }

    public final void onTap(int x, int y)
    {
        if(closeButton != null)
        {
            int left = closeButton.getX();
            int right = left + closeButton.getWidth();
            int top = closeButton.getY();
            int bottom = top + closeButton.getHeight();
            // Taps on the edges count as hits, because all four comparisons are inclusive.
            if(x >= left && x <= right && y >= top && y <= bottom)
            {
                PanelManager.instance.pop(this);
                return;
            }
        }
        // Taps below the item area plus the footer tile are ignored.
        if(y > listHeight + maxScroll)
            return;
        hoverIndex = tabAt(y);
        if(tabs != null && hoverIndex != -1)
        {
            // The y is made relative to the item's top before it is forwarded, so a tap at 130 on
            // an item whose top is 100 arrives as 30.
            touchTab = tabOffset(y);
            ((NewsItem)tabs.elementAt(hoverIndex)).onTap(x, y - touchTab);
        }
    }

    public final void draw(GraphicsState gstate)
    {
        gstate.setColor(0xffffffff);
        gstate.fillRow(0, getWidth(), getHeight());
        int contentHeight = listHeight + 18;
        int totalHeight = totalHeight();
        // When the items shrink, scrollOffset is pulled back so the last item ends at the bottom:
        // total 300, visible 200 and offset 150 give an overshoot of 50 and an offset of 100.
        if(totalHeight > 0 && scrollOffset > 0 && 
            scrollOffset + contentHeight > totalHeight)
        {
            int overshoot = (scrollOffset + contentHeight) - totalHeight;
            scrollOffset = Math.max(0, scrollOffset - overshoot);
        }
        // keep the touched tab in view when the list grows
        if(totalHeight != lastHeight)
        {
            int[] bounds = null;
            if(totalHeight > lastHeight)
                bounds = tabBounds(hoverIndex);
            // bounds[3] is the item's height. If the tapped item, measured from its stored top,
            // reaches past the visible area, the view shifts by the full growth.
            if(bounds != null && touchTab + bounds[3] > contentHeight && tabOffset(touchTab) > 0)
                scrollOffset += totalHeight - lastHeight;
            // The height is recorded even when no scroll happens, so each change is acted on once.
            lastHeight = totalHeight;
        }
        gstate.pushClip(0, 0, getWidth(), listHeight + 18);
        int drawY = -scrollOffset;
        if(tabs != null)
        {
            synchronized(tabs)
            {
                for(int i = 0; i < tabs.size(); i++)
                {
                    NewsItem tab = (NewsItem)tabs.elementAt(i);
                    gstate.drawItemAt(tab, 0, drawY);
                    drawY += tab.getHeight();
                }
            }
        }
        gstate.popClip();
        String key = "NEWS_PAGE";
        // The gray bar and footer tiles are drawn only when no NEWS_PAGE child slot is registered.
        ChildSlot slot = (ChildSlot)childSlots.map.get(key);
        if(slot == null)
        {
            int barY = listHeight + 18;
            int barHeight = getHeight() - listHeight - 18;
            int barColor = 0xffcac3c3;
            gstate.setColor(barColor);
            gstate.fillRow(barY, getWidth(), barHeight);
            int tileY = listHeight;
            for(int x = 0; x < getWidth(); x += footerTile.getWidth())
                footerTile.draw(gstate.graphics, x, tileY, 0);
        }
        gstate.drawItem(closeButton);
    }

    private int totalHeight()
    {
        int total = 0;
        if(tabs != null)
            synchronized(tabs)
            {
                for(int i = 0; i < tabs.size(); i++)
                {
                    NewsItem tab = (NewsItem)tabs.elementAt(i);
                    total += tab.getHeight();
                }
            }
        return total;
    }

    /**
     * Maps a screen y to an item index. Both ends are inclusive, so a y on a shared edge goes to
     * the upper item; returns -1 when there are no items or no hit.
     */
    private int tabAt(int y)
    {
        int top = -scrollOffset;
        if(tabs != null)
            synchronized(tabs)
            {
                for(int i = 0; i < tabs.size(); i++)
                {
                    NewsItem tab = (NewsItem)tabs.elementAt(i);
                    if(y >= top && y <= top + tab.getHeight())
                        return i;
                    top += tab.getHeight();
                }
            }
        return -1;
    }

    /**
     * Same walk as tabAt, but it returns the screen top of the hit item, or 0 when nothing is hit.
     */
    private int tabOffset(int y)
    {
        int top =  -scrollOffset;
        if(tabs != null)
            synchronized(tabs)
            {
                for(int i = 0; i < tabs.size(); i++)
                {
                    NewsItem tab = (NewsItem)tabs.elementAt(i);
                    if(y >= top && y <= top + tab.getHeight())
                    {
                        return top;
                    }
                    top += tab.getHeight();
                }
                return 0;
            }
        return 0;
    }

    /**
     * Returns the x, y, width and height of item i, or null when i is out of range, including -1.
     */
    private int[] tabBounds(int i)
    {
        int[] bounds = null;
        if(tabs != null)
        {
            synchronized(tabs)
            {
                if(i >= 0 && i < tabs.size())
                {
                    NewsItem tab = (NewsItem)tabs.elementAt(i);
                    bounds = new int[] {
                        tab.getX(), tab.getY(), tab.getWidth(), tab.getHeight()
                    };
                }
            }
        }
        return bounds;
    }

    /**
     * Returns false for points below the item area and footer tile. Negative deltas stop at 0, and
     * positive ones stop at total height minus the visible area: total 500 and listHeight 182 give
     * a limit of 300, so an offset of 280 plus 40 ends at 300.
     */
    public final boolean accepts(int y, int delta)
    {
        if(y > listHeight + maxScroll)
            return false;
        if(delta <= 0)
            scrollOffset = Math.max(0, scrollOffset + delta);
        else
        {
            int d = totalHeight() - listHeight - 18;
            if(d < 0)
                d = 0;
            scrollOffset = Math.min(d, scrollOffset + delta);
        }
        return true;
    }

    public NewsList()
    {
        lastHeight = -1;
        hoverIndex = -1;
        touchTab = -1;
        scrollOffset = 0;
        footerTile = null;
        closeButton = null;
        // The footer tile is loaded before setSize because setSize reads its height.
        footerTile = CardFactory.get(35, 0);
        setSize(manager.getWidth(), manager.getHeight());
    }

    public final void onResize(int width, int height)
    {
        setSize(width, height);
    }

    public final void setSize(int width, int height)
    {
        // Returns at once when the size is unchanged, so no layout is rebuilt.
        if(super.width == width && this.height == height)
            return;
        super.width = width;
        this.height = height;
        TextRenderer titleFont = ResourceCache.load(FontSizes.list());
        CardFactory buttonSprite = CardFactory.get(13, 0);
        int buttonHeight = buttonSprite.getHeight();
        int tileHeight = footerTile.getHeight();
        // Splits the height into item area, footer tile, a gap of 4 and the button: height 320,
        // button 30 and tile 18 give listHeight 268 and footerY 290.
        listHeight = height - buttonHeight - 4 - tileHeight;
        maxScroll = tileHeight;
        footerY = listHeight + tileHeight + 4;
        String s = Strings.getString( Strings.TITLE);
        // The close button is rebuilt on each resize and aligned at half the width and footerY.
        closeButton = new ScrollView(getWidth() - 16, buttonHeight, new TextBlock(s, titleFont, 2, 2, getWidth() - 8 - 2, buttonHeight - 6, 96));
        closeButton.alignTo(getWidth() >> 1, footerY, 17);
        if(tabs != null)
            synchronized(tabs)
            {
                for(int i = 0; i < tabs.size(); i++)
                {
                    NewsItem panel;
                    if((panel = (NewsItem)tabs.elementAt(i)) != null)
                        panel.setSize(width, 60);
                }
            }
    }

    public final synchronized void setTabs(Prompt[] arr)
    {
        // A null array keeps the current items and skips layout and activation.
        if(arr == null)
            return;
        else
        {
            tabs = new Vector();
            for(int index = 0; index < arr.length; index++)
            {
                Prompt tab;
                if((tab = arr[index]).footer != null && tab.header != null)
                {
                    new StringBuffer().append("TAB").append(index).toString();
                    NewsItem panel = new NewsItem(this, tab);
                    // Inserting at index 0 reverses the order, so prompts A, B, C become items C,
                    // B, A.
                    tabs.insertElementAt(panel, 0);
                    ListenerRegistry2 registry = panel.listeners;
                    Constants constants = new Constants();
                    String key = "CLICK";
                    // CLICK is added to both the map and the key list only when it is absent,
                    // which keeps the two in step.
                    boolean alreadyRegistered = registry.map.containsKey(key);
                    if(!alreadyRegistered)
                    {
                        registry.map.put(key, constants);
                        registry.keys.addElement(key);
                    }
                }
            }

        }
        setSize(manager.getWidth(), manager.getHeight());
        activateTabs();
    }

    /**
     * Collects each item's prompt in list order, or returns null when no list has been set.
     */
    private Prompt[] getTabItems()
    {
        if(tabs == null)
        {
            return null;
        } else
        {
            Prompt[] array =null;
            synchronized(tabs)
            {
                array = new Prompt[tabs.size()];
                for(int i = 0; i < tabs.size(); i++)
                {
                    NewsItem panel = (NewsItem)tabs.elementAt(i);
                    array[i] = panel.item;
                }
            }
            return array;
        }
    }

    private void activateTabs()
    {
        notifyListeners( enableListeners, null);
        location.visible = true;
        if(tabs != null)
        {
            synchronized( tabs)
            {
                for(int i = 0; i < tabs.size(); i++)
                {
                    NewsItem child = (NewsItem)tabs.elementAt( i);
                    child.onShow();
                }
            }
        }
    }

    public final boolean isVisible()
    {
        return location.visible;
    }

    public final void onExit()
    {
        // The current prompts are fired on callback 0 before that callback is popped.
        LoadCallback.fire(0, getTabItems());
        LoadCallback.pop(0);
    }
}
