/*
 * Exercises LoadCallback's canvas-drawn dialogs (alert, choice, news list, counter badge) without
 * a device screen. Each test opens a dialog, walks its widget tree from
 * PanelManager.instance.top() to a control, and feeds a pointer press and release through isHit.
 * All answers go through one recording Callback into results, so the entries' order matches the
 * order of answers. setSize fixes the 240x320 area the tap coordinates assume, and clearState
 * after each test closes whatever is still open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The canvas dialogs of LoadCallback, driven by pointer events as AppUtils.checkAccess hands them on. */
public class LoadCallbackTest {
	private LoadCallback dialogs;
	private final Vector results = new Vector();
	private final Callback record = new Callback() {
		public void onResult(Object result) {
			// A null result is stored as the string "null", so a Cancel shows up as an entry the
			// asserts can compare.
			results.addElement(result == null ? "null" : result);
		}
	};

	@Before
	public void setUp() throws Exception {
		MeTestSupport.newMidlet();
		dialogs = new LoadCallback();
		dialogs.setSize(240, 320);
	}

	@After
	public void tearDown() {
		dialogs.clearState();
	}

	/** A press and a release at the centre of w (w's position summed over the path from the top panel). */
	private void tap(Widget[] path) {
		// Widget positions are relative to their parent, so the screen point is the sum along the
		// path.
		int x = 0, y = 0;
		for (int i = 0; i < path.length; i++) {
			x += path[i].getX();
			y += path[i].getY();
		}
		Widget w = path[path.length - 1];
		tapAt(x + w.getWidth() / 2, y + w.getHeight() / 2);
	}

	private boolean tapAt(int x, int y) {
		// The press is stored in a local first so both calls always run; the tap counts as handled
		// only if press and release both report a hit.
		boolean hit = dialogs.isHit(0, x, y);
		return dialogs.isHit(1, x, y) && hit;
	}

	private static Widget child(Widget w, int i) {
		Widget[] c = w.getChildren();
		// Negative indexes count from the end, so -1 is the last child.
		return c[i < 0 ? c.length + i : i];
	}

	private static Button button(String label) {
		Button b = new Button();
		b.label = label;
		return b;
	}

	@Test
	public void alertReportsThePressedButtonAndCloses() {
		dialogs.showAlert("Title", "Text", new Button[] { button("Yes"), button("No"), button("Later") }, 0, record);
		Panel menu = PanelManager.instance.top();
		assertTrue(menu instanceof OptionMenu);
		Widget separator = child(menu, -1);
		Widget row = child(separator, 0);
		// The alert's last child holds the button row; child 1 of that row is "No", so index 1 is
		// reported and the panel closes.
		tap(new Widget[] { menu, separator, row, child(row, 1) });
		assertEquals(1, results.size());
		assertEquals(new Integer(1), results.elementAt(0));
		assertNull(PanelManager.instance.top());
		// A late fire after the alert has answered must not call record a second time.
		LoadCallback.fire(3, "late");
		assertEquals("the callback left its stack", 1, results.size());
	}

	@Test
	public void choiceReportsTheCheckedOptionOrNullOnCancel() {
		Button[] options = { button("Red"), button("Green"), button("Blue") };
		dialogs.showChoice("Colour", "Pick one", options, true, button("OK"), button("Cancel"), record);
		Panel panel = PanelManager.instance.top();
		Widget scroll = child(panel, 1);
		Widget content = child(scroll, 0);
		Widget group = child(content, 2);
		assertTrue(group instanceof ChoiceGroup2);
		// Checking an option only changes the selection; nothing is reported until a button is
		// pressed.
		tap(new Widget[] { panel, scroll, content, group, child(group, 2) });
		assertTrue(results.isEmpty());
		Widget separator = child(panel, -1);
		Widget row = child(separator, 0);
		// Button 0 is OK, which reports the checked index 2; button 1, used below, is Cancel,
		// which reports null.
		tap(new Widget[] { panel, separator, row, child(row, 0) });
		assertEquals(new Integer(2), results.elementAt(0));
		assertNull(PanelManager.instance.top());

		dialogs.showChoice("Colour", "Pick one", options, true, button("OK"), button("Cancel"), record);
		panel = PanelManager.instance.top();
		separator = child(panel, -1);
		row = child(separator, 0);
		tap(new Widget[] { panel, separator, row, child(row, 1) });
		assertEquals("null", results.elementAt(1));
	}

	@Test
	public void newsListReturnsTheItemsWithTheirReadFlags() {
		Prompt first = new Prompt();
		first.header = "First";
		first.footer = "Older news";
		Prompt second = new Prompt();
		second.header = "Second";
		second.footer = "Newer news";
		dialogs.showMessages(0, new Prompt[] { first, second }, record);
		Panel list = PanelManager.instance.top();
		assertTrue(list instanceof NewsList);
		// A tap on the top row (y 10) marks that row read but leaves the list open; a tap near the
		// bottom edge (y 310) closes it and reports the items.
		assertTrue(tapAt(120, 10));
		assertTrue(results.isEmpty());
		assertTrue(tapAt(120, 310));
		assertNull(PanelManager.instance.top());
		Prompt[] items = (Prompt[]) results.elementAt(0);
		// The items come back in reverse of the order given, so the second prompt is first.
		assertSame(second, items[0]);
		assertTrue("the tapped (top) row is read", items[0].read);
		assertSame(first, items[1]);
		assertFalse(items[1].read);
	}

	@Test
	public void counterBadgeReportsTapsAndLetsOtherPointsThrough() {
		final Vector closed = new Vector();
		// A badge showing 5 at (200, 10); the first callback gets taps on the badge, the second is
		// called when the badge is closed.
		dialogs.showBadge(5, 200, 10, 0, 0, record, new Callback() {
			public void onResult(Object result) {
				closed.addElement("closed");
			}
		});
		// (220, 30) falls on the badge, so the tap is reported and consumed.
		assertTrue(tapAt(220, 30));
		assertEquals(1, results.size());
		assertFalse("the game keeps the pointer off the badge", tapAt(20, 300));
		assertEquals(1, results.size());
		// Closing through clearState calls the close callback exactly once.
		dialogs.clearState();
		assertEquals(1, closed.size());
	}

	@Test
	public void paintOverlayDrawsTheOpenDialogOverShade() {
		Image screen = Image.createImage(240, 320);
		int[] px = new int[1];
		// With no dialog open the overlay draws nothing, so the new image stays white at (5, 5).
		dialogs.paintOverlay(screen.getGraphics());
		screen.getRGB(px, 0, 1, 5, 5, 1, 1);
		assertEquals("nothing is drawn without a dialog", 0xffffff, px[0] & 0xffffff);

		dialogs.showAlert("Title", "Text", new Button[] { button("OK") }, 0, record);
		Panel menu = PanelManager.instance.top();
		dialogs.paintOverlay(screen.getGraphics());
		screen.getRGB(px, 0, 1, 5, 5, 1, 1);
		// An open dialog shades the game area, pulling the blue channel at (5, 5) below 0xc0.
		assertTrue("the game is shaded", (px[0] & 0xff) < 0xc0);
		Widget separator = child(menu, -1);
		Widget row = child(separator, 0);
		int x = menu.getX() + 2;
		// A point 2 pixels inside the first button, in screen coordinates summed the same way tap
		// sums them.
		int y = menu.getY() + separator.getY() + row.getY() + 2;
		screen.getRGB(px, 0, 1, x, y, 1, 1);
		assertEquals("the button's skin", 0x4f86c6, px[0] & 0xffffff);
		// 3 pixels left of and 20 pixels above the menu's origin lies the dialog's frame.
		screen.getRGB(px, 0, 1, menu.getX() - 3, menu.getY() - 20, 1, 1);
		assertEquals("the frame's top-left corner", 0x2e5c9a, px[0] & 0xffffff);
		assertNotNull(menu);
	}
}
