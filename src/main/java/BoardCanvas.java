/*
 * Draws and drives a full-screen board for AppMOS whose positions are all derived from tick, with
 * eight ticks per row and two ticks per sequence entry. paint shows either a numbered frame
 * sequence, while phase is 0 or above, or the play screen: a turning wheel of eight segments, a
 * piece animated from sequence, note cells on an eight-slot ring, the score, a timing bar and a
 * HUD. keyPressed checks the key against the note in the next row and records the hit in selected.
 * The notify methods stop and resume sound, shift app.startTime past time spent hidden, and toggle
 * app.busy.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardCanvas extends FullCanvas {

    public AppMOS app;
    public int rotationSteps;
    /**
     * The clock that every drawing position and key check reads; this class never advances it.
     */
    public int tick;
    public byte[][] sequences;
    /**
     * Piece frame numbers, each held for two ticks, since paint reads index tick / 2.
     */
    public byte sequence[];
    /**
     * One entry per row: 0 means no note, and 1 to 4 mean a note whose key is keyCodes[state - 1].
     */
    public byte[] cellState;
    public int key;
    public boolean greatMode;
    public boolean goodMode;
    public boolean missMode;
    public int messageIndex;
    /**
     * -1 while a hit is awaited; keyPressed then stores the hit's tick within the row, or 0.
     */
    public byte selected;
    public int score;
    public int goodCount;
    public int greatCount;
    public int normalCount;
    public int missCount;
    public int progress;
    public int messageImageCount;
    public int cellImageCount;
    public int tuneCount;
    public int visibleRows;
    public int centerX;
    public int centerY;
    public int offsetX;
    public int baseX;
    public int baseY;
    public int boardX;
    public int boardY;
    public int highlightX;
    public int highlightY;
    public int pieceX;
    public int pieceY;
    public int barX;
    public int barY;
    public int barWidth;
    public int barHeight;
    public int barStep;
    public int hudX;
    public int hudBaseY;
    public int hudScale;
    public int digitOriginX;
    public int digitOriginY;
    public int highlightWidth;
    public int usesSpecialSeq;
    public int tempos[];
    public Image messageImages[];
    public int cellXs[];
    public int cellYs[];
    public int wheelSrcX[];
    public int wheelSrcY[];
    public int wheelSizes[];
    public int messageYs[];
    public Image cellFrame;
    public Image cellImages[];
    public Image pieceImages[];
    public Image barPattern;
    public Image hudSheet;
    public Image digitSheet;
    public Image cursorImage;
    public Image highlightImage;
    public Image highlightOverlay;
    public static int screenWidth;
    public static int screenHeight;
    public boolean initEntered;
    public int keyCodes[];
    public byte specialSeq[];

    /**
     * Clears all three judgement flags, so paint falls back to the one-frame highlight and bar
     * strip 5.
     */
    public final void resetModes()
    {
        missMode = false;
        goodMode = false;
        greatMode = false;
    }

    /**
     * Stops sound if it is enabled and stamps hideTime, so that showNotify can add the hidden span
     * to app.startTime; it also sets app.busy, which showNotify clears.
     */
    public final void hideNotify()
    {
        if(app.soundOn)
            app.danceSound.stop();
        app.hideTime = System.currentTimeMillis();
        app.busy = true;
    }

    /**
     * Adding the hidden span to startTime moves it later by the time spent off screen; for
     * example, hidden at 10000 ms and shown at 12500 ms moves startTime 2500 ms later. hideTime is
     * then zeroed, so a show without a prior hide adds nothing.
     */
    public final void showNotify()
    {
        app.busy = false;
        if(!app.gameStopped && app.soundOn)
            app.danceSound.resume();
        if(app.hideTime > 0L)
            app.startTime += System.currentTimeMillis() - app.hideTime;
        app.hideTime = 0L;
        key = 0;
        // The first show only sets initEntered; each later return to the screen asks for
        // pauseRequest 6, the same request the left soft key makes.
        if(initEntered)
            app.pauseRequest = 6;
        initEntered = true;
    }

    public final void keyPressed(int keyCode)
    {
        // The left and right soft keys change state and never count as play input.
        if(keyCode == FullCanvas.KEY_SOFTKEY1)
        {
            app.pauseRequest = 6;
            return;
        }
        if(keyCode == FullCanvas.KEY_SOFTKEY2)
        {
            app.pauseRequest = 7;
            return;
        }
        key = keyCode;
        // Judges against the next row, tick / 8 + 1, where state 1 to 4 names keyCodes 0 to 3, so
        // state 2 needs KEY_NUM6. A match while selected is -1 stores the tick within the row, 0
        // to 7; a wrong key, or any press after selected has left -1, stores 0. At tick 21 the row
        // is 3, and a correct press gives selected 5.
        if(cellState[(tick / 8) + 1] > 0 && key == keyCodes[cellState[(tick / 8) + 1] - 1] && selected == -1)
            selected = (byte)(tick % 8);
        else
            selected = 0;
    }

    public final void keyReleased(int keyCode)
    {
        key = 0;
    }

    /**
     * Sets the fixed pixel layout, the wheel and cell tables and four preset sequences. tableX and
     * tableY get 33 slots, but only 0 to 16 are filled, which covers every index paint can compute
     * from an angle of 0 to 63.
     */
    public BoardCanvas(AppMOS parent)
    {
        rotationSteps = 64;
        messageImageCount = 7;
        cellImageCount = 4;
        tuneCount = 4;
        visibleRows = 5;
        centerX = 98;
        centerY = 107;
        offsetX = 40;
        baseX = 25;
        baseY = 85;
        boardX = 23;
        boardY = 33;
        highlightX = boardX - 10;
        highlightY = boardY - 10;
        pieceX = 25;
        pieceY = 100;
        barX = 20;
        barY = 4;
        barWidth = 86;
        barHeight = 18;
        barStep = 10;
        hudX = 0;
        hudBaseY = 148;
        hudScale = 117;
        digitOriginX = 128;
        digitOriginY = 183;
        highlightWidth = 45;
        tempos = new int[] {
            140, 160, 140, 140
        };
        // For wheel segment k, wheelSrcX and wheelSrcY locate its art in wheelImage and wheelSizes
        // gives its square size; paint subtracts half the size to centre it on its table point.
        wheelSrcX = new int[] {
            0, 25, 47, 49, 35, 25, 17, 13
        };
        wheelSrcY = new int[] {
            0, 0, 0, 19, 22, 24, 25, 27
        };
        wheelSizes = new int[] {
            25, 22, 19, 17, 14, 10, 8, 4
        };
        messageYs = new int[] {
            90, 90, 90, 70, 70, 70, 70
        };
        // Eight slot positions relative to boardX and boardY, starting at the top and going
        // clockwise; row r uses slot r % 8.
        cellXs = new int[] {
            62, 104, 122, 104, 62, 20, 2, 20
        };
        cellYs = new int[] {
            2, 21, 62, 103, 122, 103, 62, 21
        };
        // cellState values 1 to 4 map to these keys in order.
        keyCodes = new int[] {
            Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM1, Canvas.KEY_NUM3
        };
        goodMode = missMode = greatMode = false;
        // Both values are static and serve as the full-screen clip that drawSprite and paint
        // restore.
        screenHeight = getHeight();
        screenWidth = getWidth();
        app = parent;
        Display.getDisplay(parent);
        messageImages = new Image[messageImageCount];
        cellImages = new Image[cellImageCount];
        usesSpecialSeq = 0;
        sequences = new byte[4][];
        sequences[0] = new byte[] {8, 9, 10, 11, 12, 13, 14, 15};
        sequences[1] = new byte[] {0, 1, 2, 3, 4, 5, 6, 7};
        sequences[2] = new byte[] {100, 100};
        sequences[3] = new byte[0];
        // Row a holds, for each of the eight segments, its x and y offset from centerX and centerY
        // at step a of one quarter turn. Rows come in equal pairs, and the last row, 16, has every
        // y at 0.
        tableX = new int[33][];
        tableY = new int[33][];
        tableX[0] = new int[] {-1, 0, -1, 0, 0, 0, 0, 0};
        tableY[0] = new int[] {-60, -48, -38, -29, -21, -11, -5, 0};
        tableX[1] = new int[] {-1, 0, -1, 0, 0, 0, 0, 0};
        tableY[1] = new int[] {-60, -48, -38, -29, -21, -11, -5, 0};
        tableX[2] = new int[] {10, 9, 6, 5, 3, 2, 1, 0};
        tableY[2] = new int[] {-57, -45, -36, -28, -19, -10, -5, 0};
        tableX[3] = new int[] {10, 9, 6, 5, 3, 2, 1, 0};
        tableY[3] = new int[] {-57, -45, -36, -28, -19, -10, -5, 0};
        tableX[4] = new int[] {22, 18, 14, 10, 7, 4, 2, 0};
        tableY[4] = new int[] {-55, -43, -35, -27, -17, -10, -5, 0};
        tableX[5] = new int[] {22, 18, 14, 10, 7, 4, 2, 0};
        tableY[5] = new int[] {-55, -43, -35, -27, -17, -10, -5, 0};
        tableX[6] = new int[] {32, 27, 21, 15, 11, 6, 3, 0};
        tableY[6] = new int[] {-48, -39, -31, -23, -15, -9, -4, 0};
        tableX[7] = new int[] {32, 27, 21, 15, 11, 6, 3, 0};
        tableY[7] = new int[] {-48, -39, -31, -23, -15, -9, -4, 0};
        tableX[8] = new int[] {41, 35, 27, 20, 14, 8, 4, 0};
        tableY[8] = new int[] {-41, -34, -27, -20, -14, -8, -4, 0};
        tableX[9] = new int[] {41, 35, 27, 20, 14, 8, 4, 0};
        tableY[9] = new int[] {-41, -34, -27, -20, -14, -8, -4, 0};
        tableX[10] = new int[] {50, 43, 33, 25, 17, 10, 5, 0};
        tableY[10] = new int[] {-34, -29, -23, -17, -13, -7, -4, 0};
        tableX[11] = new int[] {50, 43, 33, 25, 17, 10, 5, 0};
        tableY[11] = new int[] {-34, -29, -23, -17, -13, -7, -4, 0};
        tableX[12] = new int[] {53, 43, 34, 26, 18, 10, 5, 0};
        tableY[12] = new int[] {-22, -17, -14, -11, -7, -4, -2, 0};
        tableX[13] = new int[] {53, 43, 34, 26, 18, 10, 5, 0};
        tableY[13] = new int[] {-22, -17, -14, -11, -7, -4, -2, 0};
        tableX[14] = new int[] {56, 46, 35, 27, 19, 11, 5, 0};
        tableY[14] = new int[] {-11, -8, -7, -5, -3, -2, -1, 0};
        tableX[15] = new int[] {56, 46, 35, 27, 19, 11, 5, 0};
        tableY[15] = new int[] {-11, -8, -7, -5, -3, -2, -1, 0};
        tableX[16] = new int[] {59, 48, 36, 28, 20, 11, 5, 0};
        tableY[16] = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Copies the cw by ch region at (cx, cy) of image to (x, y): shifting the image by -cx, -cy
     * and clipping to the target box hides the rest of the sheet. The clip is then reset to the
     * whole screen.
     */
    public final void drawSprite(Graphics g, Image image, int x, int y, int cx, int cy, int cw, int ch)
    {
        g.setClip(x, y, cw, ch);
        g.drawImage(image, x - cx, y - cy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void paint(Graphics g)
    {
        // A non-negative phase shows only the frame image and overlay sprites; the play screen is
        // drawn only while phase is negative. The message image follows either branch.
        if(phase >= 0)
        {
            if(frameImage != null)
                g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Without an overlay only the frame image shows, and the return also skips the message
            // image.
            if(overlayImage == null)
                return;
            // frameRects holds six ints per rectangle: source x, y, width and height, then the x
            // and y offsets added to a position that also carries +64 and +96. Phases 8 to 15 draw
            // two sprites offsetX either side of baseX, using rectangle phase - 8 on the left and
            // 16 - phase on the right, or 0 at phase 8; phase 9 pairs 1 with 7.
            if(phase > 7)
            {
                drawSprite(g, overlayImage, (baseX - offsetX) + frameRects[(phase - 8) * 6 + 4] + 64, baseY + frameRects[((phase - 8) * 6 + 4) + 1] + 96, frameRects[(phase - 8) * 6 + 0], frameRects[((phase - 8) * 6 + 0) + 1], frameRects[((phase - 8) * 6 + 0) + 2], frameRects[((phase - 8) * 6 + 0) + 3]);
                int i = phase != 8 ? 16 - phase : 0;
                drawSprite(g, overlayImage, (baseX + offsetX) + frameRects[i * 6 + 4] + 64, baseY + frameRects[(i * 6 + 4) + 1] + 96, frameRects[i * 6 + 0], frameRects[(i * 6 + 0) + 1], frameRects[(i * 6 + 0) + 2], frameRects[(i * 6 + 0) + 3]);
            } else
            {
                // Phases 0 to 7 draw the single rectangle phase at baseX.
                drawSprite(g, overlayImage, baseX + frameRects[phase * 6 + 4] + 64, baseY + frameRects[(phase * 6 + 4) + 1] + 96, frameRects[phase * 6 + 0], frameRects[(phase * 6 + 0) + 1], frameRects[(phase * 6 + 0) + 2], frameRects[(phase * 6 + 0) + 3]);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        } else
        if(phase != 100)
        {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // angle runs from 0 to 63, four quarter turns of 16 steps, and leads tick by four. At
            // tick 44 the angle is 48, in the third quarter, so row 16 is used with both offsets
            // negated.
            int angle = (tick + 4) % rotationSteps;
            // The tables cover one quadrant; the other three are mirrored from it
            for(int k = 0; k < 8; k++)
            {
                int dx;
                int dy;
                if(angle > 48)
                {
                    dx = -tableX[64 - angle][k] - wheelSizes[k] / 2;
                    dy = tableY[64 - angle][k] - wheelSizes[k] / 2;
                } else
                if(angle > 32)
                {
                    dx = -tableX[angle - 32][k] - wheelSizes[k] / 2;
                    dy = -tableY[angle - 32][k] - wheelSizes[k] / 2;
                } else
                if(angle > 16)
                {
                    dx = tableX[32 - angle][k] - wheelSizes[k] / 2;
                    dy = -tableY[32 - angle][k] - wheelSizes[k] / 2;
                } else
                {
                    dx = tableX[angle][k] - wheelSizes[k] / 2;
                    dy = tableY[angle][k] - wheelSizes[k] / 2;
                }
                // The clip height is cut to screenHeight - (centerY + dy) when a full segment
                // would reach past the bottom edge.
                g.setClip(centerX + dx, centerY + dy, wheelSizes[k], centerY + dy + wheelSizes[k] < screenHeight ? wheelSizes[k] : screenHeight - centerY - dy);
                g.drawImage(wheelImage, (centerX + dx) - wheelSrcX[k], (centerY + dy) - wheelSrcY[k], Graphics.TOP | Graphics.LEFT);
            }

            byte pieceFrame;
            // specialSeq is read at indexes 0 to 3 for phases 0 to 6. Otherwise sequence must hold
            // at least tick / 2 + 1 entries.
            if(usesSpecialSeq != 0 && tick % 8 <= 6)
                pieceFrame = specialSeq[(tick % 8) / 2];
            else
                pieceFrame = sequence[tick / 2];
            // pieceFrame picks sheet pieceImages[pieceFrame / 5], five frames per sheet, and
            // rectangle pieceFrame in pieceRects, laid out like frameRects; for example, frame 12
            // is rectangle 12 on sheet 2.
            drawSprite(g, pieceImages[pieceFrame / 5], pieceX + pieceRects[pieceFrame * 6 + 4] + 64, pieceY + pieceRects[(pieceFrame * 6 + 4) + 1] + 96, pieceRects[pieceFrame * 6 + 0], pieceRects[(pieceFrame * 6 + 0) + 1], pieceRects[(pieceFrame * 6 + 0) + 2], pieceRects[(pieceFrame * 6 + 0) + 3]);
            // Empty cell frames are drawn in all eight slots before any notes.
            for(int k = 0; k < 8; k++)
                g.drawImage(cellFrame, boardX + cellXs[k], boardY + cellYs[k], Graphics.TOP | Graphics.LEFT);

            // The window covers the current row and the next four, and stops at sequence.length *
            // 2 / 8 rows; a 40-entry sequence gives 10 rows.
            int firstRow = tick / 8;
            for(int row = firstRow; row < firstRow + visibleRows && row < ((sequence.length * 2) / 8);)
            {
                if(cellState[row] > 0)
                {
                    // The farthest visible row shows the cursor in an 11 by 15 clip: at ticks 0 to
                    // 3 of the row it looks 100 pixels into cursorImage, at ticks 4 and 5 at its
                    // origin, and at ticks 6 and 7 at 11 pixels.
                    if(row == (firstRow + visibleRows) - 1)
                    {
                        g.setClip((boardX + cellXs[row % 8]) + 7, (boardY + cellYs[row % 8]) + 5, 11, 15);
                        g.drawImage(cursorImage, ((boardX + cellXs[row % 8]) + 7) - (tick % 8 >= 4 ? tick % 8 >= 6 ? 11 : 0 : 100), (boardY + cellYs[row % 8]) + 5, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else
                    if(row == firstRow)
                    {
                        // Each highlight frame is highlightWidth wide and frame n is shifted n - 1
                        // widths left. greatMode plays four frames, goodMode three, missMode two
                        // of the overlay, and no mode one.
                        g.setClip(cellXs[row % 8] + highlightX, cellYs[row % 8] + highlightY, highlightWidth, (cellYs[row % 8] + highlightY) + highlightWidth > screenHeight ? screenHeight - (cellYs[row % 8] + highlightY) : highlightWidth);
                        // Frame n shows when tick % 8 equals n, so at 0 or past the mode's last
                        // frame the clip is set but nothing is drawn.
                        if(greatMode)
                        {
                            if(tick % 8 == 1)
                                g.drawImage(highlightImage, cellXs[row % 8] + highlightX, cellYs[row % 8] + highlightY, Graphics.TOP | Graphics.LEFT);
                            else
                            if(tick % 8 == 2)
                                g.drawImage(highlightImage, (cellXs[row % 8] + highlightX) - highlightWidth, cellYs[row % 8] + highlightY, Graphics.TOP | Graphics.LEFT);
                            else
                            if(tick % 8 == 3)
                                g.drawImage(highlightImage, (cellXs[row % 8] + highlightX) - 2 * highlightWidth, cellYs[row % 8] + highlightY, Graphics.TOP | Graphics.LEFT);
                            else
                            if(tick % 8 == 4)
                                g.drawImage(highlightImage, (cellXs[row % 8] + highlightX) - 3 * highlightWidth, cellYs[row % 8] + highlightY, Graphics.TOP | Graphics.LEFT);
                        } else
                        if(goodMode)
                        {
                            if(tick % 8 == 1)
                                g.drawImage(highlightImage, cellXs[row % 8] + highlightX, cellYs[row % 8] + highlightY, Graphics.TOP | Graphics.LEFT);
                            else
                            if(tick % 8 == 2)
                                g.drawImage(highlightImage, (cellXs[row % 8] + highlightX) - highlightWidth, cellYs[row % 8] + highlightY, Graphics.TOP | Graphics.LEFT);
                            else
                            if(tick % 8 == 3)
                                g.drawImage(highlightImage, (cellXs[row % 8] + highlightX) - 2 * highlightWidth, cellYs[row % 8] + highlightY, Graphics.TOP | Graphics.LEFT);
                        } else
                        if(missMode)
                        {
                            if(tick % 8 == 1)
                                g.drawImage(highlightOverlay, cellXs[row % 8] + highlightX, cellYs[row % 8] + highlightY, Graphics.TOP | Graphics.LEFT);
                            else
                            if(tick % 8 == 2)
                                g.drawImage(highlightOverlay, (cellXs[row % 8] + highlightX) - highlightWidth, cellYs[row % 8] + highlightY, Graphics.TOP | Graphics.LEFT);
                        } else
                        if(tick % 8 == 1)
                            g.drawImage(highlightImage, cellXs[row % 8] + highlightX, cellYs[row % 8] + highlightY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else
                    {
                        // Rows between the current and farthest rows show the note image for their
                        // state.
                        g.drawImage(cellImages[cellState[row] - 1], cellXs[row % 8] + boardX + 7, cellYs[row % 8] + boardY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
                row++;
            }

            drawNumber(score, g, digitOriginX, digitOriginY);
            // Java's % keeps the sign, so at tick 0 the bar window starts at barX - barStep. The
            // mode picks the strip: Miss 2, Good 1, Great 0, none 5.
            g.setClip(barX + ((tick - 1) % 8) * barStep, barY, barWidth, barHeight);
            g.drawImage(barPattern, (barX + ((tick - 1) % 8) * barStep) - (missMode ? 2 : goodMode ? 1 : greatMode ? 0 : 5) * barWidth, barY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The HUD sheet rises with progress as y = 148 - progress * 117 / 100: 0 gives 148, 50
            // gives 90 and 100 gives 31.
            g.drawImage(hudSheet, hudX, hudBaseY - (progress * hudScale) / 100, Graphics.TOP | Graphics.LEFT);
        }
        // messageIndex 1 to 7 shows messageImages[messageIndex - 1], centred at its messageYs
        // height; 0, or any value from 8 up, shows none.
        if(messageIndex > 0 && messageIndex < 8)
            g.drawImage(messageImages[messageIndex - 1], screenWidth / 2, messageYs[messageIndex - 1], Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws value right-aligned with 24-pixel digits. For value = 345 and originX = 128 the digits
     * land at 104, 128 and 152. A lone digit sits at originX - 12. The clip is left on the last
     * digit drawn.
     */
    public final void drawNumber(int value, Graphics g, int originX, int originY)
    {
        // The glyph for digit d starts 24 * d pixels into digitSheet; drawing the sheet that far
        // left inside a 24-pixel clip shows only that glyph.
        int digitOffsets[] = {
            0, 24, 48, 72, 96, 120, 144, 168, 192, 216
        };
        originX -= 12;
        // Two-digit values start 24 pixels right and values of three or more digits 36 pixels
        // right, so from 1000 up the leading digits extend past the left of the three-digit span.
        if(value >= 10)
        {
            if(value < 100)
                originX += 24;
            else
                originX += 36;
            // Digits are drawn right to left, starting with the last one
            for(int x = originX; value > 0; x -= 24)
            {
                g.setClip(x, originY, 24, 24);
                g.drawImage(digitSheet, x - digitOffsets[value % 10], originY, Graphics.TOP | Graphics.LEFT);
                value /= 10;
            }

        } else
        {
            g.setClip(originX, originY, 24, 24);
            g.drawImage(digitSheet, originX - digitOffsets[value], originY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public Image backgroundImage;
    public Image frameImage;
    public Image overlayImage;
    public Image wheelImage;
    /**
     * Selects what paint shows: 0 to 15 pick frameRects entries, and any negative value shows the
     * play screen.
     */
    public int phase;
    public int tableX[][];
    public int tableY[][];
    public int pieceRects[];
    /**
     * Eight rectangles of six ints each, read by paint for phases 0 to 15.
     */
    public int frameRects[] = {
        0, 0, 69, 92, -34, -104, 69, 0, 45, 102, 
        -30, -114, 114, 0, 47, 99, -33, -111, 161, 0, 
        60, 95, -36, -107, 221, 0, 66, 92, -32, -104, 
        287, 0, 46, 102, -15, -114, 333, 0, 45, 99, 
        -16, -111, 378, 0, 58, 98, -23, -110
    };
}
