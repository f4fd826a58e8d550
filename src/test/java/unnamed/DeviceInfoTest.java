/*
 * Checks the DeviceInfo font that MM.openFile opens: wrap keeps each line within the width and
 * breaks at $, a font with no files gives null, and formatText fills {n} placeholders from an
 * argument array.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The game font as MM opens it: wrapping for the framed texts, the missing-font fallback, templates. */
public class DeviceInfoTest {
    @Test
    public void wrapKeepsEachLineInsideTheWidthAndBreaksAtDollar() throws Exception {
        MeTestSupport.newMidlet();
        DeviceInfo font = MM.openFile("font");
        // The $ forces a break, so the last line must be Ok on its own.
        Vector lines = font.wrap("Turn over cards one by one and move them$Ok", 70);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(lines.elementAt(i) + " is too wide", font.measure((String) lines.elementAt(i)) <= 70);
            text.append(i > 0 ? " " : "").append(lines.elementAt(i));
        }
        assertTrue(lines.size() > 2);
        assertEquals("Ok", lines.lastElement());
        // Joining the lines with single spaces gives back the text, so no word is lost or split.
        assertEquals("Turn over cards one by one and move them Ok", text.toString());
        assertNull("no files: MainCanvas falls back to the main font", MM.openFile("no_such_font"));
    }

    @Test
    public void formatTextFillsNumberedPlaceholders() {
        // {5} has no argument at index 5 and stays as written.
        assertEquals("Played 12, won 3. {5}", DeviceInfo.formatText("Played {0}, won {1}. {5}", new Object[]{new Integer(12), new Integer(3)}));
    }
}
