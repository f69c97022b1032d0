/*
 * Each test starts a MIDlet of its own and leaves it through the main menu. One test also checks
 * the settings that a later start would read back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Leaving the game, each test on a MIDlet of its own. */
public class ExitTest {

    @Test
    public void settingsChosenInOptionsAreSavedOnExitAndReadBack() throws Exception {
        AppMOS app = Phone.start();
        Phone.choose(app.mainMenu, 1);
        Phone.choose(app.optionsMenu, 0);
        Phone.choose(app.optionsMenu, 1);
        Phone.shown(app.optionsMenu);
        Phone.press(Phone.RIGHT);
        Phone.choose(app.mainMenu, 3);
        Phone.await(() -> !Phone.running());
        // A new SettingsStore reads what the exit saved. The check polls rather than asserts, so
        // it does not depend on when the save lands.
        Phone.await(() -> new SettingsStore().getValue() == 1);
        assertFalse(new SettingsStore().isFlagSet());
    }

    @Test
    public void rightSoftKeyOnTheMainMenuEndsTheMidlet() {
        Phone.start();
        Phone.press(Phone.RIGHT);
        Phone.await(() -> !Phone.running());
    }
}
