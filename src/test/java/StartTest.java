/*
 * Each test boots a MIDlet of its own through Phone.boot, which clears AppMOS.instance and runs
 * MicroEmulator headless with an in-memory record store. The tests follow start-up from the sound
 * advice through loading and the intro to the main menu, and check the tune list and both early
 * ways out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up and the tune list, each test on a MIDlet of its own. */
public class StartTest {

    @Test
    public void startsThroughLoadingAdviceAndIntroToTheMainMenu() throws Exception {
        SelectionMenu advice = Phone.boot();
        AppMOS app = Phone.app;
        assertTrue(Phone.text(advice).contains("sound ON"));
        // Settings are kept in a record store named MOSSettings.
        assertEquals("MOSSettings", app.settings.store.getName());
        Phone.press(Phone.LEFT);
        Phone.await(() -> Phone.current() == app.introScreen);
        // Loading has run to its total before the intro shows.
        assertEquals(app.loadingScreen.total, app.loadingScreen.progress);
        assertNotNull(app.introScreen.image);
        assertArrayEquals(new String[] {"She Moves (La La La)", "Music Makes Me Happy", "Like Blackwater", "Return of Nothing"}, app.tuneNames);
        // The intro leaves by itself after 2 s.
        Phone.shown(app.mainMenu);
        assertArrayEquals(new String[] {"New Game", "Options", "Help", "Exit"}, app.mainMenu.items);
    }

    @Test
    public void tuneListSkipsLockedTunesAndCancelReturnsToIt() {
        AppMOS app = Phone.start();
        Phone.choose(app.mainMenu, 0);
        SelectionMenu tunes = Phone.shown(app.tuneMenu);
        assertEquals("She Moves (La La La)", tunes.items[0]);
        // A leading space marks the locked tunes on a first start.
        assertEquals(" Music Makes Me Happy", tunes.items[1]);
        assertEquals(" Return of Nothing", tunes.items[3]);
        // DOWN from item 0 stays at 0, since every item below it is locked and skipped.
        Phone.press(tunes.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        assertEquals(0, tunes.selected);
        Phone.choose(tunes, 0);
        Phone.loaded();
        // The right soft key on the loaded screen returns to the tune list.
        Phone.press(Phone.RIGHT);
        Phone.shown(app.tuneMenu);
        Phone.press(Phone.RIGHT);
        Phone.shown(app.mainMenu);
    }

    @Test
    public void adviceExitEndsTheMidlet() {
        Phone.boot();
        Phone.press(Phone.RIGHT);
        Phone.await(() -> !Phone.running());
    }

    @Test
    public void loadingCancelEndsTheMidlet() {
        Phone.boot();
        Phone.press(Phone.LEFT);
        Phone.await(() -> Phone.current() == Phone.app.loadingScreen);
        Phone.press(Phone.RIGHT);
        Phone.await(() -> !Phone.running());
        // Cancelling during loading ends the MIDlet before the intro image is loaded.
        assertNull(Phone.app.introScreen.image);
    }
}
