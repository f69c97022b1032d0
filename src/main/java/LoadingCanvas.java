/*
 * Shows a progress screen: reset sets the target count and message, advance steps progress toward
 * total and repaints at once, and paint draws a bar and a percentage from progress / total. It has
 * two layouts, one over backgroundImage and one on black with progressIcon, the message and a
 * Cancel label. keyPressed records in canCancel whether a soft key, digit, direction or fire key
 * was pressed, and the right soft key also sets app.menuSelection to 2.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingCanvas extends FullCanvas {

    /**
     * total stays positive after reset as long as defaultTotal is positive, because a delay of
     * zero or less falls back to it.
     */
    public long total, minValue, defaultTotal;
    public boolean canCancel;
    public Image backgroundImage, progressIcon;
    public String message;
    public final AppMOS app;
    public long progress;

    public final void hideNotify()
    {
        // busy is set only if the display still reports this canvas as current.
        if (app.display.getCurrent() == this) AppMOS.instance.busy = true;
    }

    public final void showNotify()
    {
        AppMOS.instance.busy = false;
    }

    public final void advance() {
        // Progress stops at total, so extra calls only repaint; serviceRepaints makes the frame
        // appear before advance returns.
        if (progress < total) {
            progress++;
        }
        repaint();
        serviceRepaints();
    }

    public final void keyPressed(int i) {
        if (i == FullCanvas.KEY_SOFTKEY2) {
            app.menuSelection = 2;
        }
        canCancel =
                i == FullCanvas.KEY_SOFTKEY2 || i == FullCanvas.KEY_SOFTKEY1
                || (i >= Canvas.KEY_NUM0 && i <= Canvas.KEY_NUM9);

        // getGameAction may throw for a code that maps to no game action; the key-only result then
        // stands.
        try {
            i = getGameAction(i);
        } catch (Exception ex) {
            return;
        }
        canCancel = (canCancel || i == Canvas.LEFT || i == Canvas.RIGHT || i == Canvas.DOWN || i == Canvas.UP || i == Canvas.FIRE);
    }

    public final void reset(long delay) {
        total = ((delay > 0) ? delay : defaultTotal);
        progress = 0;
        message = "Loading...";
        canCancel = false;
    }

    public LoadingCanvas(AppMOS parent) {
        app = parent;
        backgroundImage = progressIcon = null;
        minValue = 1;
        defaultTotal = 29;
        reset(defaultTotal);
    }

    public final void paint(Graphics g) {
        int canvasH = getHeight(),
                canvasW = getWidth(),
                barHeight = 25,
                barY = canvasH - barHeight - 17;
        g.setClip(0, 0, canvasW, canvasH);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));

        if (backgroundImage != null) {

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, canvasW, canvasH);
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Without a background the bar moves 15 pixels up, and a white band 3 pixels taller
            // than the bar frames it.
            barY -= 15;
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasW, canvasH);
            g.setColor(0x00FFFFFF);
            g.fillRect(0, barY - 1, canvasW, barHeight + 3);
            g.setColor(0x00FFFF00);
            g.drawImage(progressIcon, canvasW / 2, 20, Graphics.HCENTER | Graphics.TOP);
            g.drawString(message, canvasW / 2, barY - 5, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0x00FFFFFF);
            g.drawString("Cancel", canvasW, canvasH, Graphics.BOTTOM | Graphics.RIGHT);
        }

        g.setColor(0x000000);
        g.drawRect(0, barY, canvasW - 1, barHeight);

        // Long arithmetic keeps canvasW * progress from overflowing; for example, a width of 176
        // with progress 10 of 29 gives a 60-pixel fill and "34 %".
        int barWidth = (int) (canvasW * progress / total);
        String percentText = (progress * 100 / total) + " %";

        g.fillRect(0, barY, barWidth, barHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        // Second pass redraws the text in white, clipped to the filled part of the bar
        for (int i = 0; i < 2; i++) {
            // The first pass uses the black left by the fill and the full clip; the text is
            // centred on the canvas width and shifted 3 pixels right.
            g.drawString(percentText, (canvasW - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(percentText)) / 2 + 3, barY + 6, Graphics.TOP | Graphics.LEFT);

            if (i == 0) {
                g.setGrayScale(0xFF);
                g.setClip(0, barY, barWidth, barHeight - 2);
            }
        }
    }

    public static long getMinValue(LoadingCanvas canvas) {
        return canvas.minValue;
    }
}
