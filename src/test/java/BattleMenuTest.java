import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleMenuTest {

    /**
     * On the in-battle menu (state 23) moves right to an entry and picks it: 0 back to the map,
     * 1 title, 2 save, 3 load, 4 settings, 5 help, 6 about.
     */
    static void pick(int item) throws InterruptedException {
        MainMenuScreen m = Keys.canvas().controller.battleMenu;
        // The loop stops after 8 presses, so an entry that never comes up ends it instead of
        // hanging.
        for (int n = 0; n < 8 && m.selected != item; n++) {
            Phone.press(-4);
            // A key pressed while the menu slides is let go, so each press waits up to 200 × 20 ms
            // = 4 s for the slide to end.
            for (int i = 0; i < 200 && (m.pendingMove || m.moveCountA != 0 || m.movingRight); i++) {
                Thread.sleep(20);
            }
        }
        // Fire is pressed even if the entry was not reached, and the asserts after it then fail.
        Phone.press(-5);
    }

    @Test
    public void theMenuOpensSettingsHelpAboutAndTheNoSaveNoticeAndReturns() throws InterruptedException {
        BattleCanvas game = Phone.toPlayerTurn().controller;
        Phone.press(-6);
        Phone.waitFor(23);
        // load with nothing saved: the notice 没有存档 on a grey band, any key back to the menu
        pick(3);
        assertEquals(46, Screen.state);
        assertTrue(Phone.shows(0x333333));
        Phone.press(-5);
        assertEquals(23, Screen.state);
        // settings: -7 drops a change, fire keeps one
        pick(4);
        Phone.waitFor(28);
        // Right sets the first sound setting to 1. -7 then leaves without keeping it, so it reads
        // 0 again.
        Phone.press(-4);
        assertEquals(1, GameState.soundSettings[0]);
        Phone.press(-7);
        assertEquals(23, Screen.state);
        assertEquals(0, GameState.soundSettings[0]);
        pick(4);
        // Up and right change the third setting. Fire keeps the change in both soundSettings and
        // Screen.savedSettings.
        Phone.press(-1);
        Phone.press(-4);
        assertTrue(Phone.shows(HelpAboutTest.PANEL));
        Phone.press(-5);
        assertEquals(23, Screen.state);
        assertEquals(1, GameState.soundSettings[2]);
        assertEquals(1, Screen.savedSettings[2]);
        // help pages and the about text
        pick(5);
        Phone.waitFor(27);
        assertTrue(Phone.shows(HelpAboutTest.PANEL));
        assertEquals("操作说明", game.gameState.dialog[0]);
        // Right turns to the second help page.
        Phone.press(-4);
        assertTrue(Phone.shows(HelpAboutTest.PANEL));
        assertEquals("战斗说明", game.gameState.dialog[0]);
        Phone.press(-7);
        assertEquals(23, Screen.state);
        pick(6);
        Phone.waitFor(29);
        assertTrue(Phone.shows(HelpAboutTest.PANEL));
        assertEquals("机甲战术", game.gameState.dialog[0]);
        Phone.press(-7);
        assertEquals(23, Screen.state);
        // the first entry goes back to the map
        pick(0);
        assertEquals(14, Screen.state);
    }
}
