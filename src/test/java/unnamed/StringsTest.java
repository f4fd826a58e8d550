/*
 * Checks Strings' two-language table loaded from /res.dat, and an int and strings written with
 * DataSink, saved with AppUtils and read back with DataReader.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class StringsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        MeTestSupport.newMidlet();
    }

    @Test
    public void tableAnswersInTheChosenLanguageAndEchoesUnknownKeys() {
        // Unknown keys come back as the key itself, SOUND_PRIORITY maps to the text NORM_PRIORITY,
        // and getFlag and getInt give the table value or the default. Language 0 is set at the end
        // because Strings is static and later tests share it.
        Strings.loadResource("/res.dat", null, null, "_eop_");
        assertEquals(2, Strings.getLanguages().size());
        assertTrue(Strings.hasLanguageChoice());
        Strings.setLanguage(0);
        assertEquals("Yes", Strings.getString("YES"));
        Strings.setLanguage(1);
        assertEquals(1, Strings.getLanguage());
        assertEquals("Да", Strings.getString("YES"));
        assertEquals("NO_SUCH_KEY", Strings.getString("NO_SUCH_KEY"));
        assertEquals("NORM_PRIORITY", Strings.getString("SOUND_PRIORITY"));
        assertFalse(Strings.getFlag("FRMMVR", true));
        assertEquals(-6, Strings.getInt("LSK1", -6));
        Strings.setLanguage(0);
    }

    @Test
    public void recordWrittenWithDataSinkComesBack() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataSink w = new DataSink(buf);
        w.writeInt(42);
        // The Cyrillic text checks that non-Latin characters survive, and the null write must read
        // back as null, not as an empty string.
        w.writeString("Привет");
        w.writeString(null);
        AppUtils.closeWriter(w);
        AppUtils.saveRecordStore("strings-test", buf.toByteArray());
        DataReader r = AppUtils.loadRecordStore("strings-test");
        assertEquals(42, r.readInt());
        assertEquals("Привет", r.readString());
        assertNull(r.readString());
        AppUtils.closeReader(r);
        try {
            AppUtils.loadRecordStore("strings-test-missing");
            fail("a missing store must throw");
        } catch (Exception expected) {
        }
    }
}
