/*
 * Checks the grading, scoring, settings, menu and loading rules by setting fields by hand and
 * calling the methods directly on one MIDlet, which waits at its main menu. Some tests change
 * shared fields (pendingMenu, skillLevel, menuSelection) and put them back at their end, so the
 * MIDlet stays usable for the next test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on a running MIDlet that waits at its main menu. */
public class RulesTest {

    static AppMOS app;

    /**
     * The MIDlet's game screen, whose tick, cells and counts the grading tests set directly.
     */
    static BoardCanvas board;

    @BeforeClass
    public static void start() {
        app = Phone.start();
        board = app.gameScreen;
    }

    /** Presses key in cell 1 at the phase (none for -1), then runs the ticks that grade cell 2. */
    static void grade(int phase, int key) {
        // A tick of 8 + phase gives tick / 8 + 1 = 2, so the press is aimed at cell 2 at that
        // phase. A phase of -1 sends no press.
        if (phase >= 0) {
            board.tick = 8 + phase;
            board.keyPressed(key);
        }
        // Two tickRhythm steps from tick 15 carry the rhythm past cell 2's slot, so the cell is
        // graded.
        board.tick = 15;
        app.tickRhythm();
        app.tickRhythm();
    }

    @Test
    public void pressedPhaseGradesTheCellAndAMissZeroesTheScore() {
        app.resetGame();
        // An all-zero sequence and cell 2 lit with 3 make keyCodes[2] the right key for every
        // round.
        board.sequence = new byte[128];
        board.cellState = new byte[] {0, 0, 3, 0};
        int key = board.keyCodes[2];
        // Phases 3, 4 and 5 give Greats, 2 and 6 give Goods, and 1 gives a Normal. The score is 3
        // × 2 + 2 × 1 + 0 = 8.
        for (int phase : new int[] {3, 4, 5, 2, 6, 1}) grade(phase, key);
        assertEquals(3, board.greatCount);
        assertEquals(2, board.goodCount);
        assertEquals(1, board.normalCount);
        assertEquals(8, board.score);
        // The worked example of tickRhythm's comment: 3 Great, 2 Good, 1 Normal give 70.
        assertEquals(70, board.progress);
        // Phase 7 is still a Normal, and a Normal adds nothing to the score.
        grade(7, key);
        assertEquals(2, board.normalCount);
        assertEquals(8, board.score);
        // A press at phase 0, a wrong key, and no press are each a Miss. With them the score drops
        // to 0.
        grade(0, key);
        grade(5, board.keyCodes[0]);
        grade(-1, key);
        assertEquals(3, board.missCount);
        assertEquals(0, board.score);
    }

    /**
     * Sets the four counts as if a tune had ended and lets computeScore rank them.
     */
    static void score(int great, int good, int normal, int miss) {
        board.greatCount = great;
        board.goodCount = good;
        board.normalCount = normal;
        board.missCount = miss;
        app.computeScore();
    }

    @Test
    public void computeScoreRanksAgainstTheTargetAndRecordsOnlyAFirstPass() {
        app.settings.progress = 0;
        app.skillLevel = 0;
        app.selectedTune = 1;
        // At skill 0, tune 1's target is 1400. Seven Greats rank 1 and record the pass in
        // settings.progress.
        score(7, 0, 0, 0);
        assertEquals(1400, app.scoreToHit);
        assertEquals(1, app.rank);
        assertTrue(app.settings.isAtLeast(1, 0));
        // The same score on a tune already passed ranks 0.
        score(7, 0, 0, 0);
        assertEquals(0, app.rank);
        app.selectedTune = 4;
        score(7, 0, 0, 0);
        // Tune 4 at the same score also ranks 0 and leaves progress at 1.
        assertEquals(0, app.rank);
        assertEquals(1, app.settings.progress);
        app.selectedTune = 2;
        score(0, 0, 6, 1);
        assertEquals(2, app.rank);
        score(0, 2, 0, 5);
        assertEquals(3, app.rank);
        app.skillLevel = 2;
        // At skill 2 the target rises to 2100. Tune 2's pass sets the hundreds digit, giving 201.
        score(7, 0, 0, 0);
        assertEquals(2100, app.scoreToHit);
        assertEquals(1, app.rank);
        assertEquals(201, app.settings.progress);
        // Puts the fields back for the later tests on this MIDlet.
        app.pendingMenu = 0;
        app.skillLevel = 0;
    }

    @Test
    public void settingsKeepThreeDigitsAFlagAndAValueThroughTheStore() throws Exception {
        SettingsStore settings = new SettingsStore();
        settings.progress = 213;
        // setDigit(value, index) counts index from the units digit. 213 with digit 1 set to 5 is
        // 253; then 257, then the hundreds digit set to 1 gives 157.
        settings.setDigit(5, 1);
        assertEquals(253, settings.progress);
        settings.setDigit(7, 0);
        settings.setDigit(1, 2);
        assertEquals(157, settings.progress);
        assertTrue(settings.isAtLeast(5, 1));
        assertFalse(settings.isAtLeast(2, 2));
        assertTrue(settings.isAtLeast(4, 2));
        settings.settings = 10;
        settings.setValue(2);
        settings.setFlag(false);
        assertEquals(2, settings.getValue());
        assertFalse(settings.isFlagSet());
        // The flag adds 10 to the value, so value 2 with the flag set is 12.
        settings.setFlag(true);
        assertEquals(12, settings.settings);
        // save writes to the record store, and a new SettingsStore reads both numbers back.
        settings.save();
        SettingsStore read = new SettingsStore();
        assertEquals(157, read.progress);
        assertEquals(12, read.settings);
    }

    @Test
    public void menuWrapsTextAtSpacesAndNewlinesAndSkipsIndentedItems() {
        SelectionMenu text = new SelectionMenu("T", null, "OK", "", true);
        String message = "Press the numbers on your phone that match the numbers displayed\nend";
        text.wrapText(message);
        StringBuilder words = new StringBuilder();
        for (String line : text.items) {
            // Every wrapped line must fit maxTextWidth in the item font.
            assertTrue(line, text.itemFont.stringWidth(line.trim()) <= text.maxTextWidth);
            words.append(' ').append(line.trim());
        }
        // Lines break only at spaces and at the newline, which ends "displayed".
        assertEquals(" " + message.replace('\n', ' '), words.toString());
        assertEquals("end", text.items[text.items.length - 1]);
        SelectionMenu list = new SelectionMenu("T", new String[] {"a", " b", "c"}, "Select", "Back", false);
        list.selected = 2;
        // Items with a leading space are skipped: UP from 2 passes " b" and lands on 0. A second
        // UP wraps round to 2.
        list.keyPressed(list.getKeyCode(Canvas.UP));
        assertEquals(0, list.selected);
        list.keyPressed(list.getKeyCode(Canvas.UP));
        assertEquals(2, list.selected);
        SelectionMenu two = new SelectionMenu("T", new String[] {"a", "b"}, "Select", "Back", false);
        two.keyPressed(two.getKeyCode(Canvas.DOWN));
        assertEquals(1, two.selected);
    }

    @Test
    public void loadingCancelAbortsAndOnlySoftKeysDigitsAndMovesAnswerTheWait() {
        LoadingCanvas loading = new LoadingCanvas(app);
        // '#' leaves canCancel false, while FIRE sets it.
        loading.keyPressed('#');
        assertFalse(loading.canCancel);
        loading.keyPressed(loading.getKeyCode(Canvas.FIRE));
        assertTrue(loading.canCancel);
        loading.keyPressed('0');
        assertTrue(loading.canCancel);
        app.menuSelection = 0;
        // The left soft key keeps canCancel set and leaves menuSelection at 0. The right soft key
        // sets menuSelection to 2.
        loading.keyPressed(Phone.LEFT);
        assertTrue(loading.canCancel);
        assertEquals(0, app.menuSelection);
        loading.keyPressed(Phone.RIGHT);
        assertEquals(2, app.menuSelection);
        app.menuSelection = 0;
    }

    @Test
    public void missingTuneFileShowsTheOttErrorAndFailsTheLoad() throws Exception {
        boolean[] loaded = {true};
        // loadLevel runs on a thread of its own so this thread can answer the Error dialog. loaded
        // starts true so the final assert shows that loadLevel returned false.
        Thread load = new Thread(() -> loaded[0] = app.loadLevel(9));
        load.start();
        assertTrue(Phone.text(Phone.dialog("Error")).contains("Can not load ott file"));
        Phone.press(Phone.LEFT);
        load.join(10000);
        assertFalse(loaded[0]);
    }
}
