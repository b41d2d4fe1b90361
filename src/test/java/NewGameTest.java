import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class NewGameTest {

    /** Colours: black (the wipe), the dialogue box, the story scroll's sky. */
    static final int BLACK = 0, BOX = 0x102050, SKY = 0x0D0024;

    @Test
    public void newGameLeadsThroughStageZerosStoryOntoTheMap() throws InterruptedException {
        GameCanvas canvas = Phone.start();
        BattleCanvas game = canvas.controller;
        Phone.newGame();
        // A new game loads with target 1; continuing a saved one uses 2 (SaveTest).
        assertEquals(1, Screen.loadTarget);
        // Each scene comes in behind a wipe of black stripes, here the chapter card's.
        Phone.waitForStep(126);
        // Four frames give the wipe time to paint its stripes before the screen is read.
        Thread.sleep(4 * Screen.frameDelay);
        assertTrue(Phone.shows(BLACK));

        Phone.waitForStep(0);
        assertTrue(Phone.shows(BOX));
        // Fire at most eight times, stopping once the card has left step 0, so a stuck card fails
        // at the next wait instead of looping.
        for (int i = 0; i < 8 && Screen.subState == 0; i++) {
            Phone.press(-5);
        }
        assertNull(game.chapterCard);

        Phone.waitForStep(1);
        assertTrue(Phone.shows(SKY));
        // A story whose last letter is the one that fills a line keeps it on the next line.
        String story = "";
        // Adds W's until their width passes 220; with 10-pixel W's that is 23 letters, 230 pixels.
        // The two lines joined must give them all back.
        for (int width = 0; width <= 220; width += Font.getDefaultFont().charWidth('W')) {
            story += "W";
        }
        String[] lines = new CreditsScroller(story, 200, 300).lines;
        assertEquals(story, lines[0] + lines[1]);
        // -7 leaves the scroll early and starts the map's load (state 9, target 5).
        Phone.press(-7);
        assertEquals(9, Screen.state);
        assertEquals(5, Screen.loadTarget);

        // The map is loaded: two sides, stage 0's units, and no story scroll left behind.
        Phone.waitForStep(2);
        assertEquals(2, game.units.length);
        assertNull(game.storyScroller);
        assertArrayEquals(new byte[] {1, 2, 0, 0}, game.unitCounts);
        // Opcode 3 has brought the repair unit (side 0) onto cell (6, 2).
        assertEquals(0, game.mapView.getCellType(6, 2));
        // The cell's low part is the unit's slot in its side's stats; row 0 of a slot is its
        // sprite.
        assertEquals(2, game.units[0].stats[game.mapView.getCellLow(6, 2)][0]);

        // The dialogue opens on the game's thread, so poll for up to about a second.
        for (int i = 0; i < 100 && game.dialog == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(game.dialog);
        assertTrue(Phone.shows(BOX));
        // Each fire moves the dialogue on by exactly one line.
        for (int line = 0; line < 3; line++) {
            assertEquals(line, game.dialog.lineIndex);
            Phone.press(-5);
        }

        // The win and lose conditions are loaded, then shown on the panel until a key.
        Phone.waitForStep(11);
        assertEquals("胜利条件：击破全部敌军", game.winText);
        assertEquals("失败条件：凯的先锋被击破", game.loseText);
        Phone.press(-5);
        Phone.waitFor(14);
    }
}
