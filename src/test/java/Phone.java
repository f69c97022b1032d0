import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs AppMOS in MicroEmulator without a window, as the phone starts it, and drives it with the
 * keys a player presses. A new start ends the MIDlet started before it.
 */
final class Phone {

    static final int LEFT = -6, RIGHT = -7;

    static AppMOS app;

    /** Starts the MIDlet and waits for the sound advice dialog. */
    static SelectionMenu boot() {
        AppMOS.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMOS", "--propertiesjad", "AppMOS.jad"});
        app = await(() -> AppMOS.instance);
        return dialog("DANCE NATION(TM)");
    }

    /** Starts the MIDlet, answers the advice, skips the intro and waits for the main menu. */
    static AppMOS start() {
        boot();
        press(LEFT);
        await(() -> current() == app.introScreen);
        press('5');
        shown(app.mainMenu);
        return app;
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == app;
    }

    static <T> T await(Callable<T> probe) {
        long end = System.currentTimeMillis() + 60000;
        try {
            do {
                T value = probe.call();
                if (value != null && !Boolean.FALSE.equals(value)) return value;
                Thread.sleep(2);
            } while (System.currentTimeMillis() < end);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out, showing " + current());
        return null;
    }

    static Displayable current() {
        return app.display == null ? null : app.display.getCurrent();
    }

    /** Presses the keys on the current screen, as the phone delivers them (keyPressed is protected). */
    static void press(int... keys) {
        try {
            Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
            keyPressed.setAccessible(true);
            for (int key : keys) keyPressed.invoke(current(), key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the menu is current and waiting for a key. */
    static SelectionMenu shown(SelectionMenu menu) {
        return await(() -> current() == menu && menu.result == 10000 ? menu : null);
    }

    static SelectionMenu dialog(String title) {
        return await(() -> {
            Displayable screen = current();
            SelectionMenu menu = screen instanceof SelectionMenu ? (SelectionMenu) screen : null;
            return menu != null && menu.title.equals(title) && menu.result == 10000 ? menu : null;
        });
    }

    static String text(SelectionMenu menu) {
        return String.join("\n", menu.items);
    }

    /** Moves down the shown menu to item (0-based) and selects it with the left soft key. */
    static void choose(SelectionMenu menu, int item) {
        shown(menu);
        while (menu.selected != item) press(menu.getKeyCode(Canvas.DOWN));
        press(LEFT);
    }

    /** Waits for the loaded tune's "Press any key...". */
    static void loaded() {
        await(() -> current() == app.loadingScreen && "Press any key...".equals(app.loadingScreen.message));
    }

    /** Answers "Press any key..." and waits until the cells move. */
    static void play() {
        loaded();
        press('5');
        await(() -> current() == app.gameScreen && !app.gameOver && app.gameScreen.tick > 4);
    }

    /** Picks the tune from the tune list and plays it. */
    static void startTune(int tune) {
        choose(app.tuneMenu, tune - 1);
        play();
    }

    /** Answers the next lit cells with a Great each, pressing while tick % 8 is 3 to 5. */
    static void answer(int cells) throws InterruptedException {
        BoardCanvas board = app.gameScreen;
        int last = -1;
        while (cells > 0 && !app.gameOver) {
            int tick = board.tick, next = tick / 8 + 1;
            if (tick % 8 >= 3 && tick % 8 <= 5 && next != last && board.cellState[next] > 0) {
                board.keyPressed(board.keyCodes[board.cellState[next] - 1]);
                last = next;
                cells--;
            }
            Thread.sleep(2);
        }
    }

    /** Waits until the tune and its end messages are over. */
    static void end() {
        await(() -> app.gameOver && app.gameScreen.messageIndex == 0);
    }

    /** Ends the finale dance, where there is one, with the left soft key and returns the results. */
    static SelectionMenu results() {
        end();
        await(() -> {
            app.gameScreen.keyPressed(LEFT);
            return current() instanceof SelectionMenu;
        });
        return dialog(app.resultTitles[app.rank]);
    }
}
