/*
 * Drives the options, credits, about and help screens of one MIDlet, started once in start(), by
 * pressing keys through Phone. The tests share that MIDlet, so each one puts back what it changes
 * and ends with the main menu shown. Otherwise the next test's first choose would wait out
 * Phone.await's 60 s and fail.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options, credits, about and help, on one MIDlet; each test starts and ends at the main menu. */
public class MenuTest {

    /**
     * The shared MIDlet; every test in this class relies on it being at the main menu.
     */
    static AppMOS app;

    @BeforeClass
    public static void start() {
        app = Phone.start();
    }

    @Test
    public void skillPicksTheCellFileAndSoundOffKeepsTheTuneSilent() throws Exception {
        Phone.choose(app.mainMenu, 1);
        SelectionMenu options = Phone.shown(app.optionsMenu);
        assertArrayEquals(new String[] {"Skill NORMAL", "Sound ON"}, new String[] {options.items[0], options.items[1]});
        // Two choices of item 0 move skill from NORMAL to STAR DANCER, and item 1 turns sound OFF.
        Phone.choose(options, 0);
        Phone.choose(options, 0);
        Phone.choose(options, 1);
        // Phone.shown waits until the menu is back waiting for a key (result 10000), so the labels
        // are read only after both choices have been taken.
        Phone.shown(options);
        assertArrayEquals(new String[] {"Skill STAR DANCER", "Sound OFF"}, new String[] {options.items[0], options.items[1]});
        Phone.press(Phone.RIGHT);
        Phone.choose(app.mainMenu, 0);
        Phone.choose(app.tuneMenu, 0);
        Phone.loaded();
        // With STAR DANCER skill, the first tune's cell state must equal the first 34 bytes of
        // /ns12.num.
        byte[] cells = new byte[34];
        new DataInputStream(getClass().getResourceAsStream("/ns12.num")).readFully(cells);
        assertArrayEquals(cells, app.gameScreen.cellState);
        Phone.play();
        // With sound OFF, the tone player's playing flag stays false even while the cells move.
        assertFalse(app.danceSound.playing);
        // The left soft key in the game opens the restart menu, whose item 3 returns to the main
        // menu.
        Phone.press(Phone.LEFT);
        Phone.choose(app.restartMenu, 3);
        Phone.choose(app.mainMenu, 1);
        // A single further choice wraps skill from STAR DANCER back to NORMAL, and sound goes back
        // ON. This restores the state the other tests expect.
        Phone.choose(options, 0);
        Phone.choose(options, 1);
        Phone.shown(options);
        assertArrayEquals(new String[] {"Skill NORMAL", "Sound ON"}, new String[] {options.items[0], options.items[1]});
        Phone.press(Phone.RIGHT);
        Phone.shown(app.mainMenu);
    }

    @Test
    public void creditsScrollFasterOnEightBackOnTwoAndReturnOnOk() {
        Phone.choose(app.mainMenu, 1);
        Phone.choose(app.optionsMenu, 2);
        CreditsScreen credits = app.creditsScreen;
        Phone.await(() -> Phone.current() == credits);
        // The baseline is taken once the credits are current. Reaching first + 2 shows the scroll
        // is running before '8' is pressed.
        int first = credits.scrollOffset;
        Phone.await(() -> credits.scrollOffset == first + 2);
        Phone.press('8');
        // sped is the first offset seen past first + 2. The next change must then be exactly 8
        // larger, which the assertEquals checks.
        int sped = Phone.await(() -> credits.scrollOffset > first + 2 ? credits.scrollOffset : null);
        Phone.await(() -> credits.scrollOffset > sped);
        assertEquals(8, credits.scrollOffset - sped);
        // Phone only delivers presses, so the release of '8' is sent to the canvas directly before
        // '2' is pressed.
        credits.keyReleased('8');
        Phone.press('2');
        // Holding '2' scrolls back until the offset returns to its starting value.
        Phone.await(() -> credits.scrollOffset == first);
        Phone.press(Phone.LEFT);
        Phone.shown(app.optionsMenu);
        Phone.press(Phone.RIGHT);
        Phone.shown(app.mainMenu);
    }

    @Test
    public void creditsStopWhileTheMidletIsPausedAndReturnAtTheirEnd() throws Exception {
        Phone.choose(app.mainMenu, 1);
        Phone.choose(app.optionsMenu, 2);
        CreditsScreen credits = app.creditsScreen;
        Phone.await(() -> Phone.current() == credits && credits.scrollOffset > 0);
        // pauseApp is called as the phone would call it. The 300 ms sleep lets any step already
        // under way land before the paused offset is taken.
        app.pauseApp();
        Thread.sleep(300);
        int paused = credits.scrollOffset;
        // A further 500 ms with no change shows the scroll is stopped while paused.
        Thread.sleep(500);
        assertEquals(paused, credits.scrollOffset);
        app.startApp();
        Phone.await(() -> credits.scrollOffset > paused);
        // Moving the offset far past the text makes the credits reach their end and return to the
        // options menu with no key pressed.
        credits.scrollOffset += 5000;
        Phone.shown(app.optionsMenu);
        Phone.press(Phone.RIGHT);
        Phone.shown(app.mainMenu);
    }

    @Test
    public void aboutShowsTheSuiteVersion() {
        Phone.choose(app.mainMenu, 1);
        Phone.choose(app.optionsMenu, 3);
        assertTrue(Phone.text(Phone.dialog("About")).contains("Version 1.0.0"));
        Phone.press(Phone.LEFT);
        Phone.shown(app.optionsMenu);
        Phone.press(Phone.RIGHT);
        Phone.shown(app.mainMenu);
    }

    @Test
    public void helpShowsTheWrappedTextAndReturns() {
        Phone.choose(app.mainMenu, 2);
        SelectionMenu help = Phone.dialog("Help");
        // The help text is wrapped into more than five lines, starting with its first sentence.
        assertTrue(help.items.length > 5);
        assertTrue(help.items[0].startsWith("Press the numbers"));
        Phone.press(Phone.LEFT);
        Phone.shown(app.mainMenu);
    }
}
