/*
 * Starts the game with its save store removed, opens the first main-menu entry (state 7) and picks
 * continue, which with nothing saved shows a notice (state 47); any key goes back to state 7, and
 * -7 returns to the main menu (state 3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueWithNoSaveShowsTheNoticeAndTheBackKeyLeadsOut() throws InterruptedException {
        Phone.start();
        try {
            // The store is removed so continue finds no save.
            RecordStore.deleteRecordStore("saveMW");
        } catch (RecordStoreException e) {
            // there was no save
        }
        Phone.press(-5);
        Phone.waitFor(7);
        // Down then fire picks the second entry, continue.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(47, Screen.state);
        // The notice 没有存档 is drawn on a grey band.
        assertTrue(Phone.shows(0x333333));
        Phone.press(-5);
        assertEquals(7, Screen.state);
        Phone.press(-7);
        assertEquals(3, Screen.state);
    }
}
