/*
 * Runs a keypad rhythm game on one background thread, which first loads settings, menus and
 * images, then alternates between menus and songs: it loads a tune's data, counts in, advances a
 * beat counter in step with elapsed milliseconds, judges key presses at fixed beats, and finally
 * ranks the result and shows a score table. The thread and the UI callbacks share plain public
 * fields (commandResult, menuSelection, pauseRequest, busy, creditsActive, gameOver), which the
 * thread polls in sleep loops. The required call order is initialize, then loadAssets, then
 * resetGame, before the main loop starts. Inside the loop, loadLevel runs before showCountIn, and
 * computeScore runs after the last tick. Skill level and sound choice are stored through
 * SettingsStore after each scored game and on exit.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * AppMOS — MIDlet entry point and application controller for Dance Nation.
 *
 * Owns the MIDlet lifecycle (initialize, start, pause, destroy), a single
 * game-loop thread that drives gameplay, audio playback via the nokia.mid.sound
 * API, and menu transitions. Input from menus and dialogs is routed through
 * javax.microedition.lcdui.CommandListener callbacks.
 */
public class AppMOS extends MIDlet implements CommandListener, Runnable {

    /*************** SYSTEM **************/
    public String helpText;
    public String aboutText = "";
    public Display display;
    public BoardCanvas gameScreen;
    public ImageCanvas introScreen;
    public LoadingCanvas loadingScreen;
    public CreditsScreen creditsScreen;
    public SelectionMenu mainMenu;
    public SelectionMenu restartMenu, tuneMenu, optionsMenu;
    /**
     * Set to true by the Credits entry in runMenuLoop, which then sleeps until the flag is false
     * again.
     */
    public boolean creditsActive = false;
    public Sound danceSound;
    public boolean started = false;
    /**
     * Besides holding menu results, the value 2 is used as an abort signal during loading, checked
     * by loadAssets and loadLevel. The value -1, together with commandResult -1, is the shutdown
     * signal set by destroyApp.
     */
    public int menuSelection;
    public boolean quitRequested = false;
    /**
     * Ranges over 0 to 2, cycled by the Options menu. It raises scoreToHit by 50 per cell per
     * level and selects which note file loadLevel reads.
     */
    public int skillLevel;
    public boolean soundOn;
    public SettingsStore settings;

    /**
     * While true, run's main loop skips tickRhythm, so the beat counter freezes.
     */
    public boolean gameStopped;
    /**
     * Divisor in the beat timing in run: tick t falls due t * 7500 / tempo ms after startTime. For
     * example, at tempo 120, tick 10 is due at 625 ms.
     */
    public int tempo;

    public static AppMOS instance;

    /**
     * Run, runMenuLoop and loadAssets sleep in 100 ms steps while this is true. It is cleared by
     * resumeGame, resetGame, stopGame, destroyApp and startApp on resume.
     */
    public boolean busy;

    /**
     * Indexed by rank, 0 to 3, to title the result table.
     */
    public String[] resultTitles = new String[] {
            "Star Performer!", "Impressive!",
            "Almost got it!", "Keep trying."
    };
    /**
     * Set by computeScore: 0 is a pass (repeat or last tune), 1 is a first pass at this skill, 2
     * is a near miss above three quarters of scoreToHit, and 3 is anything lower.
     */
    public int rank;
    public int totalScore;
    public int greatScore;
    public int goodScore;
    public int normalScore;
    /**
     * Time from which tick deadlines are measured; set in run just after the count-in, frameDelay
     * ms into the future.
     */
    public long startTime;
    public long hideTime;
    /**
     * Milliseconds run busy-waits after the count-in and sound start, before tick timing begins.
     */
    public static int frameDelay = 150;
    public int scoreToHit;
    /**
     * Both commands are matched by reference in commandAction; whatever Displayable carries them
     * reports 1 or 2.
     */
    public static Command firstCommand;
    public static Command secondCommand;
    /**
     * Zero means no answer yet. Any nonzero value ends a waitForBeat wait early. The value -1
     * comes only from destroyApp.
     */
    public int commandResult;

    /*************** GAME **************/
    public int selectedTune = 0;
    /**
     * When nonzero, runMenuLoop acts on this value instead of showing the main menu, once. The
     * value 1 goes straight to tune selection after a finished or restarted game.
     */
    public int pendingMenu = 0;
    /**
     * When nonzero, the next New Game choice in runMenuLoop replays this tune without showing the
     * tune menu.
     */
    public int pendingTune = 0;
    /**
     * In units of 100 ms; the intro stays up for at most 100 * 20 = 2000 ms unless dismissed.
     */
    public int introDelay = 20;
    /**
     * The values 6 and 7 open the pause menu in runPauseMenu. Any nonzero value also ends
     * waitForBeat and the finale animation.
     */
    public int pauseRequest;
    /**
     * True while no song is being played; run then shows menus instead of ticking.
     */
    public boolean gameOver;
    /**
     * Reused as scratch for menu labels in initialize, then replaced in loadAssets by the tune
     * titles read from t.lst.
     */
    public String[] tuneNames = null;

    /**
     * Stores itself in the static instance field before anything else, then builds the about and
     * help texts. getAppProperty gives null when the attribute is absent, which would print
     * "Version null".
     */
    public AppMOS() {
        instance = this;
        String ver = getAppProperty("MIDlet-Version");
        aboutText = "Skyline Records Dance Nation(TM)\n" +
                "Version " + ver;
        aboutText += "\n\"She Moves (La La La)\" written by Alex Morgan & Sam Taylor published by Northwind Songworks.\n";
        aboutText += "\"Music Makes Me Happy\" written by Chris Lee & Pat Kim published by Northwind Songworks/Harbor Tunes Co.\n";
        aboutText += "\"Like Blackwater\" written by Jordan Blake, Riley Blake & Drew Blake published by Northwind Songworks.\n";
        aboutText += "\"Return of Nothing\" written by Jesse Hart published by Northwind Songworks.\n";
        aboutText += "(C)2003 Skyline Records: Dance Nation is published by Acme Games under license from Skyline Records. Acme Games, Acme Games Mobile and the respective logos are trademarks and/or registered trademarks of Acme Games Corp. All Rights\nReserved.\n\n7-19575-73108-9";

        helpText = "Press the numbers on your phone that match the numbers displayed on the dance circle." +
                " \nA reaction bar revolves on the circle." +
                " When a number lights, press the matching key. Reactions are scored based on accuracy." +
                " The most accurate response is \"Great!\" Maintain your accuracy to see the dancer expand her moves.\n" +
                "If you score enough points for the tune, you can play until you unlock them all." +
                "Contact Acme Games Mobile\nSupport at:\nSupport@acmegames.example.";
    }

    /**
     * Tries Image.createImage up to 20 times, ignoring each exception. If every try fails, it
     * shows an error dialog and sets menuSelection to 2, which makes the next check in loadAssets
     * abort. The caller then receives null.
     */
    public final Image loadImage(String path) {
        Image img = null;
        for (int i = 0; i < 20 && img == null; i++) {
            try {
                img = Image.createImage(path);
            } catch (Exception e) {
            }
        }
        if (img == null) {
            showDialog("Error", "Unable to connect. Please try again later.", "OK", "");
            menuSelection = 2;
        }
        System.gc();
        return img;
    }

    /**
     * Puts the game canvas back on screen and releases threads waiting on busy. Clearing
     * initEntered lets the canvas redo its entry handling.
     */
    public final void resumeGame() {
        gameScreen.initEntered = false;

        display.setCurrent(gameScreen);

        busy = false;
    }

    /**
     * The first call starts the game thread, which runs run(). Later calls, after a pause, only
     * clear busy so that waiting loops continue. Credits scrolling resumes in both cases.
     */
    public final void startApp() {
        if (!started) {
            (new Thread(this)).start();
            started = true;
        } else {
            busy = false;
        }
        if (creditsScreen != null && CreditsScreen.ticker != null) {
            CreditsScreen.ticker.paused = false;
        }
    }

    /**
     * Only the credits ticker is paused here; the game thread keeps its own state.
     */
    public final void pauseApp() {
        if (creditsScreen != null && CreditsScreen.ticker != null) {
            CreditsScreen.ticker.paused = true;
        }
    }

    /**
     * Setting menuSelection and commandResult to -1 stops any running waitForBeat wait and makes
     * run's main loop take its quit branch. Settings are saved with failures ignored, the credits
     * screen is asked to stop, and the method then sleeps 200 ms.
     */
    public final void destroyApp(boolean unconditional) {
        busy = false;
        menuSelection = -1;
        commandResult = -1;
        try {
            settings.setValue(skillLevel);
            settings.setFlag(soundOn);
            settings.save();
        } catch (Exception e) {
        }
        if (creditsScreen != null) {
            creditsScreen.requestStop();
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Commands other than the two shared ones leave commandResult unchanged.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == AppMOS.firstCommand) {
            commandResult = 1;
        } else if (c == AppMOS.secondCommand) {
            commandResult = 2;
        }
    }

    /**
     * Each group of eight ticks forms one cell of the note chart. At tick % 8 == 0 the display
     * modes reset. At tick % 8 == 1 the last key press is judged against cellState[tick / 8], but
     * only when that entry is positive. For example, tick 17 judges cell 2.
     */
    public final void tickRhythm() {
        gameScreen.tick++;

        if (gameScreen.tick % 8 == 0) {
            gameScreen.resetModes();
        } else if (gameScreen.tick % 8 == 1) {
            gameScreen.usesSpecialSeq = 0;
        }

        // Ticks at or beyond sequence.length * 2 lie past the song's end and are never judged.
        if ((gameScreen.tick % 8 == 1) && gameScreen.tick > 0 && gameScreen.tick < gameScreen.sequence.length * 2 && gameScreen.cellState[gameScreen.tick / 8] > 0) {
            // The selected value maps to the result rows: 3, 4 and 5 count as Great, 2 and 6 as
            // Good, 1 and 7 as Normal, and 0 or -1 (no press) as Miss.
            if (gameScreen.selected == 4 || gameScreen.selected == 3 || gameScreen.selected == 5) {
                gameScreen.greatMode = true;
                gameScreen.greatCount++;
            } else if (gameScreen.selected == 0 || gameScreen.selected == -1) {
                gameScreen.usesSpecialSeq = 1;
                gameScreen.missMode = true;
                gameScreen.missCount++;
            } else if (gameScreen.selected == 7 || gameScreen.selected == 1) {
                gameScreen.normalCount++;
            } else if (gameScreen.selected == 2 || gameScreen.selected == 6) {
                gameScreen.goodMode = true;
                gameScreen.goodCount++;
            }

            // The total covers every cell judged so far in this song, because resetGame clears the
            // four counts.
            int total = gameScreen.greatCount + gameScreen.missCount + gameScreen.goodCount + gameScreen.normalCount;
            // Integer math is evaluated left to right. With 3 Great, 2 Good, 0 Miss and 1 Normal
            // (total 6): 2100/100 = 21, 21*100 = 2100, 2100/6 = 350, 350/5 = 70.
            gameScreen.progress = ((gameScreen.greatCount * 5 + gameScreen.goodCount * 3) * 100) / (100 + gameScreen.missCount) * 100 / total / 5;

            // Score acts as a streak value: +2 for Great, +1 for Good, nothing for Normal, and
            // reset to 0 on a Miss.
            gameScreen.score += (gameScreen.greatMode) ? 2 : (gameScreen.goodMode) ? 1 : 0;

            if (gameScreen.missMode) gameScreen.score = 0;

            // Resetting to -1 means a cell with no new key press is judged as a Miss.
            gameScreen.selected = -1;
        }
    }

    /**
     * Returns the menu's result and also stores it in commandResult, where waitForBeat and other
     * polling loops can see it. Callers treat a result of 0 or below as cancel.
     */
    public final int showDialog(String title, String msg, String okCmd, String cancelCmd) {
        commandResult = 0;
        SelectionMenu menu = new SelectionMenu(title, null, okCmd, cancelCmd, true);
        menu.wrapText(msg);
        commandResult = menu.show(display);
        return commandResult;
    }

    /**
     * Great cells are worth 1000 points, Good 500, Normal 200 and Miss 0. The target is cells *
     * (200 + 50 * skill). For example, 10 Great, 4 Good, 2 Normal and 4 Miss at skill 1 gives
     * 12400 against 20 * 250 = 5000, a pass.
     */
    public final void computeScore() {
        int total = gameScreen.greatCount + gameScreen.missCount + gameScreen.goodCount + gameScreen.normalCount;
        greatScore = gameScreen.greatCount * 1000;
        goodScore = gameScreen.goodCount * 500;
        normalScore = gameScreen.normalCount * 200;
        totalScore = greatScore + goodScore + normalScore;
        scoreToHit = total * (200 + 50 * skillLevel);
        if (totalScore >= scoreToHit) {
            // Rank 1 is given only the first time this tune passes at this skill, and that pass is
            // recorded. Repeat passes, and the last tune (tuneCount), get rank 0.
            if (selectedTune == gameScreen.tuneCount) {
                rank = 0;
            } else if (!settings.isAtLeast(selectedTune, skillLevel)) {
                rank = 1;
                settings.setDigit(selectedTune, skillLevel);
            } else {
                rank = 0;
            }
        } else if (totalScore > (scoreToHit / 4 * 3)) {
            rank = 2;
        } else {
            rank = 3;
        }

        // Makes the next runMenuLoop pass open the tune menu directly. Settings are then saved so
        // that a recorded pass survives.
        pendingMenu = 1;
        try {
            settings.setValue(skillLevel);
            settings.setFlag(soundOn);
            settings.save();
        } catch (Exception e) {
        }
    }

    /**
     * Persists skill and sound, then stops the credits screen and sleeps 200 ms, the same as
     * destroyApp but without the shutdown signals.
     */
    public final void saveSettings() {
        settings.setValue(skillLevel);
        settings.setFlag(soundOn);
        try {
            settings.save();
        } catch (Exception e) {
        }
        if (creditsScreen != null) {
            creditsScreen.requestStop();
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Tunes 1 to 3 that have not been passed at the current skill get a leading space, so labels
     * change when the skill changes. Entry 0 is never touched. This needs tuneNames and
     * tuneMenu.items to hold at least four entries.
     */
    public final void updateTuneLabels() {
        for (int i = 1; i < 4; i++) {
            if (!settings.isAtLeast(i, skillLevel)) {
                tuneMenu.items[i] = " " + tuneNames[i];
            } else {
                tuneMenu.items[i] = tuneNames[i];
            }
        }
    }

    public final void updateOptionLabels() {
        if (skillLevel == 0) {
            optionsMenu.items[0] = "Skill NORMAL";
        } else if (skillLevel == 1) {
            optionsMenu.items[0] = "Skill ADVANCED";
        } else {
            optionsMenu.items[0] = "Skill STAR DANCER";
        }
        if (soundOn) optionsMenu.items[1] = "Sound ON";
        else optionsMenu.items[1] = "Sound OFF";
    }

    /**
     * Puts the game into menu state: gameOver makes run show menus next. The tick restarts at an
     * even value, 2, so the first tickRhythm call gives an odd tick and the next an even one.
     */
    public final void resetGame() {
        gameStopped = false;
        busy = false;
        gameOver = true;
        gameScreen.tick = 2;
        gameScreen.score = 0;
        gameScreen.progress = 0;
        gameScreen.resetModes();
        gameScreen.selected = -1;
        gameScreen.greatCount = gameScreen.goodCount = gameScreen.normalCount = gameScreen.missCount = 0;
        gameScreen.phase = -1;
        gameScreen.usesSpecialSeq = 0;
    }

    /**
     * Zeroing key discards a press made just before stopping, so it does not end the next
     * waitForBeat wait.
     */
    public final void stopGame() {
        gameStopped = true;
        busy = false;
        gameOver = true;
        gameScreen.key = 0;
    }

    /**
     * Returns false only when sleeping or repainting throws. A key press is consumed on return.
     * Because the check runs every 100 ms, the wait can overrun the timeout by up to one step.
     */
    public final boolean waitForBeat(int timeout, int msg, boolean clearMessage) {
        long t = System.currentTimeMillis();
        gameScreen.messageIndex = msg;

        // Wait until a key, command or menu choice arrives, or the timeout runs out
        while (gameScreen.key == 0 && commandResult == 0 && menuSelection == 0 && pauseRequest == 0 && System.currentTimeMillis() - t <= timeout) {
            try {
                Thread.sleep(100);
                gameScreen.repaint();
            } catch (Exception e) {
                return false;
            }
        }

        gameScreen.key = 0;

        if (clearMessage) {
            gameScreen.messageIndex = 0;
            gameScreen.repaint();
        }

        return true;
    }

    /**
     * Returns true with selectedTune set when a tune is chosen, and false when the player exits or
     * cancels. Main menu results are 1 New Game, 2 Options, 3 Help, and 4 or 5 exit.
     */
    public final boolean runMenuLoop() {
        while (busy) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        while (true) {
            // A pending menu is acted on only once, because pendingMenu is cleared right away.
            menuSelection = pendingMenu;
            pendingMenu = 0;

            if (menuSelection == 0) {
                menuSelection = mainMenu.show(display);
            }

            if (menuSelection <= 0) {
                return false;
            }

            if (menuSelection == 1) {
                // A Restart chosen from the pause menu lands here and skips the tune menu.
                if (pendingTune > 0) {
                    menuSelection = pendingTune;
                    selectedTune = menuSelection;
                    pendingTune = 0;
                    return true;
                }

                updateTuneLabels();
                menuSelection = tuneMenu.show(display);

                if (menuSelection < 0) return false;
                // A result of 0 from the tune menu returns to the main menu.
                if (menuSelection == 0) continue;

                selectedTune = menuSelection;
                return menuSelection > 0;
            }

            // savedItem keeps the highlight on the option just changed when the options menu is
            // shown again.
            if (menuSelection == 2) {
                int savedItem = 0;
                while (true) {
                    updateOptionLabels();
                    menuSelection = optionsMenu.show(display, savedItem);

                    if (menuSelection <= 0) {
                        break;
                    }
                    if (menuSelection == 1) {
                        savedItem = 0;
                        // Skill cycles 0, 1, 2, 0; the labels are rebuilt on the next pass.
                        skillLevel = (skillLevel + 1) % 3;
                        continue;
                    }
                    if (menuSelection == 2) {
                        savedItem = 1;
                        soundOn = !soundOn;
                        continue;
                    }
                    if (menuSelection == 3) {
                        savedItem = 2;

                        creditsScreen.initLayout();
                        display.setCurrent(creditsScreen);

                        for (int i = 0; i < 5; i++) {
                            try {
                                Thread.sleep(40);
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        }

                        // This blocks until another thread clears creditsActive; this loop never
                        // clears it.
                        creditsActive = true;
                        while (creditsActive) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ie) {
                                break;
                            }
                        }
                        continue;
                    }
                    if (menuSelection == 4) {
                        savedItem = 3;
                        showDialog("About", aboutText, "OK", "");

                        // Cancelling the About dialog exits the whole menu loop with false.
                        if (commandResult <= 0) {
                            return false;
                        }
                        continue;
                    }
                    if (menuSelection == 100) break;
                }
                continue;
            }

            // Help returns to the main menu unless cancelled. Results not handled here simply show
            // the main menu again.
            if (menuSelection == 3) {
                int result = showDialog("Help", helpText, "OK", "");
                if (result <= 0) {
                    return false;
                }
            } else if (menuSelection == 5 || menuSelection == 4) {
                return false;
            }
        }
    }

    /**
     * Runs five count-in beats showing messages 1, 0, 1, 0 for 400 ms each, then message 2 for 500
     * ms, which is then cleared. That is about 2100 ms when no key is pressed; a key press ends a
     * beat early. After each beat the pause menu may run. Returns -1 to terminate, 1 when the game
     * was restarted or quit, and 0 to start playing.
     */
    public final int showCountIn() {
        commandResult = 0;
        menuSelection = 0;
        pauseRequest = 0;
        gameOver = false;
        resumeGame();

        if (!waitForBeat(400, 1, false)) return -1;
        int s = runPauseMenu();
        if (s == -1) return -1;
        if (s == 1) return 1;

        if (!waitForBeat(400, 0, false)) return -1;
        s = runPauseMenu();
        if (s == -1) return -1;
        if (s == 1) return 1;

        if (!waitForBeat(400, 1, false)) return -1;
        s = runPauseMenu();
        if (s == -1) return -1;
        if (s == 1) return 1;

        if (!waitForBeat(400, 0, false)) return -1;
        s = runPauseMenu();
        if (s == -1) return -1;
        if (s == 1) return 1;

        if (!waitForBeat(500, 2, true)) return -1;
        s = runPauseMenu();
        if (s == -1) return -1;
        if (s == 1) return 1;

        return 0;
    }

    /**
     * Drops per-level data before the next level loads: result images 3 to 6, note arrays, piece
     * rectangles and finale images. The intro image is dropped too, since the intro is shown only
     * during loadAssets.
     */
    public final void releaseLevelData() {
        for (int i = 3; i < 7; i++) {
            gameScreen.messageImages[i] = null;
        }
        introScreen.image = null;
        gameScreen.cellState = null;
        gameScreen.sequence = null;
        gameScreen.pieceRects = null;
        gameScreen.overlayImage = null;
        gameScreen.frameImage = null;
        System.gc();
    }

    public final int runPauseMenu() {
        // This acts only when pauseRequest is 6 or 7. It returns -1 to terminate, 1 when the game
        // was restarted or quit, and 0 after resuming play.
        if (pauseRequest != 6 && pauseRequest != 7) return 0;

        pauseRequest = 0;

        for (; ;) {
            // The loop shows the menu again after Help, so the player returns to the pause
            // choices.
            int menuResult = restartMenu.show(display);

            if (menuResult < 0) return -1;

            // If the game already ended, the choice is ignored and play view resumes.
            if (gameOver) {
                break;
            }

            boolean restart = false;

            // The cases fall through on purpose: 1 sets pendingTune and continues into 2, which
            // sets pendingMenu, and then into 4, which stops and resets. So 1 replays the tune, 2
            // opens the tune menu, and 4 returns to the main menu.
            switch (menuResult) {
                case 1:
                    pendingTune = selectedTune;
                case 2:
                    pendingMenu = 1;
                case 4:
                    stopGame();
                    resetGame();
                    restart = true;
                    break;
                case 3:
                    // Cancelling the help dialog quits the game after saving settings.
                    if (showDialog("Help", helpText, "OK", "") <= 0) {
                        quitRequested = true;
                        saveSettings();
                        stopGame();
                        return 1;
                    }
                    continue;
                default:
                    break;
            }

            if (quitRequested || restart) return 1;
            break;
        }

        resumeGame();
        return 0;
    }

    /**
     * Loads one tune: its sound, the shared special sequence, its tempo, a note chart named by
     * tune and skill, the beat sequence and the piece rectangles. It then waits for the loading
     * screen to report canCancel. Returns false on any load error or when menuSelection becomes 2.
     */
    public final boolean loadLevel(int tune) {
        menuSelection = 0;
        try {
            danceSound = new Sound(loadResource("/dance" + tune + ".ott"), 1);
        } catch (Exception e) {
            showDialog("Error", "Can not load ott file: \n " + e, "OK", "");
            return false;
        }

        try {
            gameScreen.specialSeq = loadResource("/wm.num");
            // Tunes are numbered from 1, so tune 1 reads tempos[0].
            tempo = gameScreen.tempos[tune - 1];
        } catch (Exception e) {
            showDialog("Error", " " + e, "OK", null);
            return false;
        }

        try {
            // The name joins the tune and skill digits: tune 2 at skill 1 reads /ns21.num.
            gameScreen.cellState = loadResource("/ns" + tune + skillLevel + ".num");
            gameScreen.sequence = loadResource("/ds" + tune + ".num");
            byte data[] = loadResource("/mas.num");
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Each rectangle value is a 4-byte big-endian int read by DataInputStream, so 40 bytes
            // give 10 values.
            gameScreen.pieceRects = new int[data.length / 4];
            for (int idx = 0; idx < data.length / 4; idx++) {
                gameScreen.pieceRects[idx] = dis.readInt();
            }

            loadingScreen.advance();

            if (menuSelection == 2) return false;
        } catch (Exception e) {
            showDialog("Error", " " + e, "OK", "");
            return false;
        }

        loadingScreen.message = "Press any key...";
        loadingScreen.canCancel = false;
        loadingScreen.repaint();
        loadingScreen.serviceRepaints();

        // canCancel is set back to true outside this method; until then only menuSelection 2 ends
        // the wait.
        while (!loadingScreen.canCancel) {
            if (menuSelection == 2) break;
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                return false;
            }
        }

        return menuSelection != 2;
    }

    /**
     * The result holds at most 3500 bytes, because its size comes from a single read into a
     * 3500-byte buffer. A missing resource gives a null stream, and the resulting exception makes
     * this return null.
     */
    public final byte[] loadResource(String path) {
        try {
            // First read finds the size, second read fills an exact-size buffer
            byte[] buf = new byte[3500];
            InputStream in = getClass().getResourceAsStream(path);
            int size = in.read(buf);
            in.close();
            buf = new byte[size];
            in = getClass().getResourceAsStream(path);
            in.read(buf);
            in.close();
            return buf;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Stops with false when under 5000 bytes are free or the settings store cannot be opened.
     * Otherwise it builds the screens and the three fixed menus and loads the splash image. The
     * result is whether the splash image loaded.
     */
    public final boolean initialize() {
        if (Runtime.getRuntime().freeMemory() < 5000) {
            showDialog("Dance Nation(TM)", "LOW MEMORY.\nUnable to access data.", "", "OK");
            return false;
        }

        display = Display.getDisplay(this);
        try {
            settings = new SettingsStore();
        } catch (Exception e) {
            return false;
        }
        skillLevel = settings.getValue();
        soundOn = settings.isFlagSet();

        gameScreen = new BoardCanvas(this);
        introScreen = new ImageCanvas(this);
        loadingScreen = new LoadingCanvas(this);
        // Each menu gets its own label array, because tuneNames is reassigned before the next menu
        // is built.
        tuneNames = new String[] { "New Game", "Options", "Help", "Exit" };
        mainMenu = new SelectionMenu("DANCE NATION(TM)", tuneNames, "Select", "Exit", false);
        tuneNames = new String[] { "Restart", "New Game", "Help", "Exit" };
        restartMenu = new SelectionMenu("DANCE NATION(TM)", tuneNames, "Select", "", false);
        tuneNames = new String[] { "Skill ", "Sound ", "Credits", "About" };
        optionsMenu = new SelectionMenu("Options", tuneNames, "Select", "Back", false);

        loadingScreen.backgroundImage = loadImage("/splash.png");

        System.gc();

        return loadingScreen.backgroundImage != null;
    }

    /**
     * Loads shared images in a fixed order and advances the loading bar after each one. After each
     * step it checks menuSelection 2, which loadImage sets on failure, and stops with false. It
     * ends by showing the intro until it is dismissed or 2000 ms pass.
     */
    public final boolean loadAssets() {
        menuSelection = 0;

        display.setCurrent(loadingScreen);
        creditsScreen = new CreditsScreen(0);
        loadingScreen.advance();

        SelectionMenu.background = loadImage("/tile.png");
        SelectionMenu.arrows[0] = loadImage("/ar0.png");
        SelectionMenu.arrows[1] = loadImage("/ar1.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        // Choosing Exit, or any result of 0, ends startup with false.
        if (showDialog("DANCE NATION(TM)",
                "This game is supposed to be played with sound ON.\nPlease, turn the sounds ON and turn the keypad tones OFF (Menu->Profiles->Options->Personalize).",
                "OK", "Exit") == 0) return false;

        display.setCurrent(loadingScreen);

        byte[] tuneList;
        try {
            tuneList = loadResource("/t.lst");
        } catch (Exception e) {
            return false;
        }
        if (tuneList == null) return false;

        // Layout: byte 0 is the name count, and name n occupies 40 bytes from offset 1 + 40n,
        // stored as high and low byte pairs. For n = 1 and character 0, bytes 41 and 42 are read.
        // A name stops at a zero low byte or after 20 characters.
        tuneNames = new String[tuneList[0]];
        char[] info = new char[20];

        // Each name is up to 20 two-byte characters in a 40-byte record after the count byte
        for (int n = 0; n < tuneList[0]; n++) {
            int nameLength = 0;
            while (nameLength < 20 && tuneList[2 + nameLength * 2 + n * 40] != 0) {
                info[nameLength] = (char) (tuneList[1 + nameLength * 2 + n * 40] * 256 + (tuneList[2 + nameLength * 2 + n * 40] & 0xFF));
                nameLength++;
            }
            tuneNames[n] = new String(info, 0, nameLength);
        }

        tuneMenu = new SelectionMenu("Select Tune", tuneNames, "Select", "Back", false);

        // Title images are optional; if any fails to load, the remaining ones are skipped and the
        // menus show without them.
        try {
            tuneMenu.titleImage = Image.createImage("/t2.png");
            restartMenu.titleImage = Image.createImage("/t0.png");
            mainMenu.titleImage = restartMenu.titleImage;
            optionsMenu.titleImage = Image.createImage("/t1.png");
        } catch (Exception e) {
        }

        if (menuSelection == 2) return false;

        loadingScreen.progressIcon = loadImage("/m.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        gameScreen.backgroundImage = loadImage("/room.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        gameScreen.hudSheet = loadImage("/p.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        gameScreen.wheelImage = loadImage("/cir.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        gameScreen.cursorImage = loadImage("/ap.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        gameScreen.highlightImage = loadImage("/e0.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        gameScreen.highlightOverlay = loadImage("/e1.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        gameScreen.digitSheet = loadImage("/ns.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        for (int idx = 0; idx < 3; idx++) {
            gameScreen.messageImages[idx] = loadImage("/st" + idx + ".png");
            loadingScreen.advance();

            if (menuSelection == 2) return false;
        }

        // Cell images are named by index alone: /0.png, /1.png and so on up to cellImageCount - 1.
        for (int idx = 0; idx < gameScreen.cellImageCount; idx++) {
            gameScreen.cellImages[idx] = loadImage("/" + idx + ".png");
            loadingScreen.advance();

            if (menuSelection == 2) return false;
        }

        gameScreen.cellFrame = loadImage("/c.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        gameScreen.barPattern = loadImage("/ms.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        introScreen.image = loadImage("/intro.png");
        loadingScreen.advance();

        if (menuSelection == 2) return false;

        gameScreen.pieceImages = new Image[9];

        for (int idx = 0; idx < gameScreen.pieceImages.length; idx++) {
            gameScreen.pieceImages[idx] = loadImage("/d" + idx + ".png");
            loadingScreen.advance();

            if (menuSelection == 2) return false;
        }

        // dismissed is reset before the intro is shown, so a dismissal left over from earlier does
        // not skip it.
        introScreen.dismissed = false;
        while (busy) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        display.setCurrent(introScreen);

        try {
            Thread.sleep(300);
        } catch (Exception e) {
        }

        busy = false;
        // The splash image is needed only for loading, so it is released here.
        loadingScreen.backgroundImage = null;

        long t = System.currentTimeMillis();

        while (System.currentTimeMillis() < t + 100 * introDelay) {
            if (introScreen.dismissed) break;

            try {
                Thread.sleep(100);
                introScreen.repaint();
            } catch (InterruptedException e) {
                break;
            }
        }

        while (busy) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        System.gc();
        Thread.yield();

        return true;
    }

    /**
     * Drives the whole application. After startup, each pass of the loop either waits while busy,
     * shows menus and starts a song while gameOver, quits on the shutdown signal, or plays ticks.
     * Any failure to start up ends the MIDlet at once.
     */
    public final void run() {
        if (!initialize()) {
            notifyDestroyed();
            return;
        }

        if (!loadAssets()) {
            notifyDestroyed();
            return;
        }

        quitRequested = false;
        resetGame();

        while (!quitRequested) {
            if (busy) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    notifyDestroyed();
                    destroyApp(true);
                    return;
                }
                continue;
            }

            if (gameOver) {
                if (runMenuLoop()) {
                    // The loading bar restarts from its minimum for each level.
                    loadingScreen.reset(LoadingCanvas.getMinValue(loadingScreen));
                    display.setCurrent(loadingScreen);

                    releaseLevelData();

                    if (!loadLevel(selectedTune)) {
                        pendingMenu = 1;
                        stopGame();
                        resetGame();
                        continue;
                    }

                    int r = showCountIn();
                    while (busy) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }

                    // Sound starts only if the count-in finished normally and no pause is pending.
                    if (soundOn && r == 0 && pauseRequest != 6 && pauseRequest != 7) {
                        try {
                            danceSound.play(1);
                        } catch (Exception e) {
                            showDialog("Error", "Can not play file: /dance" + selectedTune + ".ott : " + e, "OK", "");
                        }
                    }

                    // startTime is set frameDelay ms ahead and reached by busy-waiting, so the
                    // first tick deadlines are measured from that moment.
                    startTime = System.currentTimeMillis() + frameDelay;
                    while (System.currentTimeMillis() < startTime) {
                    }

                    // When r is 1, resetGame has already set gameOver, so the next pass shows
                    // menus again.
                    if (r == -1) {
                        notifyDestroyed();
                        destroyApp(true);
                        return;
                    }
                } else {
                    quitRequested = true;
                }
                continue;
            }

            if (menuSelection == -1 && commandResult == -1) {
                quitRequested = true;
                saveSettings();
                stopGame();
                continue;
            }

            // The pause menu is checked only on even ticks, the same ticks whose deadline is
            // waited for below.
            if (gameScreen.tick % 2 == 0) {
                int r = runPauseMenu();
                if (r == 1) continue;
                if (r == -1) {
                    notifyDestroyed();
                    destroyApp(true);
                    return;
                }
            }

            if (gameStopped || busy) continue;

            Thread.yield();
            tickRhythm();

            // At the song's end the tick moves down to the nearest even value below the end, so it
            // stays within range. For example, with a sequence length of 50, the tick goes from
            // 100 to 99 to 98.
            if (gameScreen.tick == gameScreen.sequence.length * 2) {
                gameScreen.tick--;
                gameScreen.tick -= gameScreen.tick % 2;
                danceSound.stop();

                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }

                if (!waitForBeat(2000, 3, false)) {
                    notifyDestroyed();
                    destroyApp(true);
                    return;
                }

                int r = runPauseMenu();
                if (r == -1) {
                    notifyDestroyed();
                    destroyApp(true);
                    return;
                }
                if (r == 1) continue;

                stopGame();

                commandResult = 0;
                menuSelection = 0;
                pauseRequest = 0;

                computeScore();

                // Ranks 0 and 1 both map to finale 0, rank 2 maps to 1 and rank 3 maps to 2. Only
                // finales 0 and 1 are animated.
                int rankIdx = rank - 1;
                if (rankIdx < 0) rankIdx++;

                try {
                    System.gc();
                    gameScreen.frameImage = Image.createImage("/finalbckg.png");
                    // Phase 8 is the start frame for the top finale and 0 for the others.
                    gameScreen.phase = rankIdx == 0 ? 8 : 0;
                    System.gc();
                    // Result images sit at slots 3 to 6, one per rank. releaseLevelData clears
                    // them before the next level loads.
                    gameScreen.messageImages[3 + rank] = Image.createImage("/st" + (3 + rank) + ".png");
                    gameScreen.overlayImage = Image.createImage("/final.png");
                    // The result message index is 4 + rank, so rank 0 shows message 4.
                    if (!waitForBeat(2000, 4 + rank, true)) {
                        notifyDestroyed();
                        destroyApp(true);
                        return;
                    }
                    gameScreen.key = 0;
                    pauseRequest = 0;

                    // Animate the final dance until the player interrupts
                    if (rankIdx < 2) {
                        int frame = 0;
                        while (pauseRequest == 0) {
                            Thread.yield();
                            // The frame count for each finale is read from specialSeq, counting
                            // back from its end by rankIdx. The frame index wraps modulo that
                            // count.
                            gameScreen.phase = gameScreen.sequences[rankIdx][frame % gameScreen.specialSeq[gameScreen.specialSeq.length - 3 - 3 + rankIdx]];
                            gameScreen.repaint();
                            Thread.sleep(100);
                            frame++;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("BAGA");
                }

                String[] lines = new String[6];

                lines[0] = "Great:  " + gameScreen.greatCount + "   " + greatScore;
                lines[1] = "Good:   " + gameScreen.goodCount + "   " + goodScore;
                lines[2] = "Normal: " + gameScreen.normalCount + "   " + normalScore;
                lines[3] = "Miss:   " + gameScreen.missCount;
                // Uppercase TOTAL marks ranks 0 and 1, the passing ranks.
                lines[4] = (rank < 2 ? "TOTAL  " : "Total  ") + totalScore;
                lines[5] = "Score To Hit: " + scoreToHit;

                SelectionMenu menu = new SelectionMenu(resultTitles[rank], lines, "OK", "", true);
                menuSelection = menu.show(display);

                System.gc();

                // Cancelling the result table quits the game instead of returning to the menus.
                if (menuSelection <= 0) {
                    quitRequested = true;
                    continue;
                }

                // Because computeScore set pendingMenu to 1, the menus reopen at tune selection.
                resetGame();
            } else if (gameScreen.tick % 2 == 0) {
                // Catch up on missed beats, at most to the tick before the end of the song so the
                // next pass still meets the end, then wait for the next beat's time
                while (gameScreen.tick < gameScreen.sequence.length * 2 - 1 && (System.currentTimeMillis() - startTime) * 2 > ((gameScreen.tick + 1) * 15000) / tempo) {
                    Thread.yield();
                    tickRhythm();
                }

                // Busy-waits until the tick's deadline: elapsed * 2 >= tick * 15000 / tempo. At
                // tempo 120 and tick 10, elapsed must reach 625 ms. Odd ticks skip both waits, so
                // each even tick is followed at once by the next odd one.
                while ((System.currentTimeMillis() - startTime) * 2 < (gameScreen.tick * 15000) / tempo) {
                }

                gameScreen.repaint();
                gameScreen.serviceRepaints();
            }
        }

        // The main loop ends only when quitRequested is set; the credits screen is then stopped,
        // settings are saved, and the MIDlet ends.
        if (creditsScreen != null) {
            creditsScreen.requestStop();
        }

        destroyApp(true);

        notifyDestroyed();
    }

}
