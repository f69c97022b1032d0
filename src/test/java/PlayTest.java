/*
 * Plays tunes on one MIDlet, started once in start(), through Phone's helpers: pick a tune, wait
 * for its cells to move, answer cells, then end at the results. Every test returns to the main
 * menu shown, because the next test's first choose waits for it. Scores and first passes are read
 * from the MIDlet's fields and from a new SettingsStore.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a tune, its results, the pause menu and interruptions, on one MIDlet; each test starts and ends at the main menu. */
public class PlayTest {

    static AppMOS app;

    @BeforeClass
    public static void start() {
        app = Phone.start();
    }

    @Test
    public void tunePlaysAndGradesTheKeysToTheResults() throws Exception {
        Phone.choose(app.mainMenu, 0);
        // startTune(1) picks item 0 of the tune list and waits until gameScreen.tick is past 4.
        Phone.startTune(1);
        assertTrue(app.danceSound.playing);
        int tick = app.gameScreen.tick;
        // answer presses a lit cell's key while tick % 8 is 3 to 5, the window that grades a
        // Great.
        Phone.answer(1);
        Phone.await(() -> app.gameScreen.greatCount == 1);
        assertTrue(app.gameScreen.tick > tick);
        // A Great adds 2 to the score.
        assertEquals(2, app.gameScreen.score);
        assertTrue(app.gameScreen.progress > 0);
        // Phone.results waits for game over, then presses the left soft key until a SelectionMenu
        // shows.
        SelectionMenu results = Phone.results();
        assertEquals("Keep trying.", results.title);
        // One Great at 1000 and six misses cover the tune's seven cells. The total of 1000 is
        // below the target of 1400, hence "Keep trying.".
        assertArrayEquals(new String[] {"Great:  1   1000", "Good:   0   0", "Normal: 0   0", "Miss:   6",
                "Total  1000", "Score To Hit: 1400"}, results.items);
        assertFalse(app.danceSound.playing);
        Phone.press(Phone.LEFT);
        Phone.shown(app.tuneMenu);
        Phone.press(Phone.RIGHT);
        Phone.shown(app.mainMenu);
    }

    @Test
    public void firstPassRanksDancesAndOpensTheNextTune() throws Exception {
        Phone.choose(app.mainMenu, 0);
        Phone.startTune(1);
        // Seven Greats answer every cell of the first tune: 7 × 1000 = 7000, above the target of
        // 1400.
        Phone.answer(7);
        Phone.end();
        Phone.await(() -> app.gameScreen.phase > 8);
        SelectionMenu results = Phone.results();
        assertEquals("Impressive!", results.title);
        assertEquals("TOTAL  7000", results.items[4]);
        assertTrue(new SettingsStore().isAtLeast(1, 0));
        Phone.press(Phone.LEFT);
        Phone.shown(app.tuneMenu);
        // A leading space marks a locked tune. After the first pass, the second tune loses its
        // space while the third keeps it.
        assertEquals("Music Makes Me Happy", app.tuneMenu.items[1]);
        assertEquals(" Like Blackwater", app.tuneMenu.items[2]);
        Phone.press(Phone.RIGHT);
        Phone.shown(app.mainMenu);
    }

    @Test
    public void aLagThatCatchesUpPastTheLastTickStillEndsTheTune() {
        Phone.choose(app.mainMenu, 0);
        Phone.startTune(1);
        // The game thread wakes a minute late, so its catch-up passes the tune's last tick.
        app.startTime -= 60000;
        // Even after the jump, the game still ends and shows results rather than stalling.
        assertEquals("Keep trying.", Phone.results().title);
        Phone.press(Phone.LEFT);
        Phone.shown(app.tuneMenu);
        Phone.press(Phone.RIGHT);
        Phone.shown(app.mainMenu);
    }

    @Test
    public void pauseMenuHelpsRestartsStartsANewGameAndExits() {
        Phone.choose(app.mainMenu, 0);
        Phone.startTune(1);
        Phone.press(Phone.LEFT);
        // In the restart menu, item 2 is Help, 0 restarts the tune, 1 goes back to the tune list,
        // and 3 returns to the main menu.
        Phone.choose(app.restartMenu, 2);
        Phone.dialog("Help");
        Phone.press(Phone.LEFT);
        Phone.choose(app.restartMenu, 0);
        Phone.play();
        // Restarting keeps the tune that was picked.
        assertEquals(1, app.selectedTune);
        // The right soft key in the game also opens the restart menu.
        Phone.press(Phone.RIGHT);
        Phone.choose(app.restartMenu, 1);
        Phone.startTune(1);
        Phone.press(Phone.LEFT);
        Phone.choose(app.restartMenu, 3);
        Phone.shown(app.mainMenu);
    }

    @Test
    public void hidingTheGameStopsTheTuneAndShowingItResumesIntoThePauseMenu() throws Exception {
        Phone.choose(app.mainMenu, 0);
        Phone.startTune(1);
        long startTime = app.startTime;
        // hideNotify is called as the phone would call it when the game is covered. The tune stops
        // and busy is set.
        app.gameScreen.hideNotify();
        assertFalse(app.danceSound.playing);
        assertTrue(app.busy);
        Thread.sleep(300);
        app.gameScreen.showNotify();
        assertTrue(app.danceSound.playing);
        // startTime moves forward by at least the 300 ms the game was hidden, so that time is not
        // counted as play.
        assertTrue(app.startTime - startTime >= 300);
        Phone.choose(app.restartMenu, 3);
        Phone.shown(app.mainMenu);
    }
}
