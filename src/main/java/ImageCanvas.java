/*
 * Displays image at the top left of a full-screen canvas until any key sets dismissed; showing the
 * canvas clears the shared AppMOS.instance.busy flag and hiding it sets the flag.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCanvas extends FullCanvas {

    public Image image;
    public boolean dismissed;

    public final void hideNotify()
    {
        AppMOS.instance.busy = true;
    }

    public final void showNotify()
    {
        AppMOS.instance.busy = false;
    }

    public ImageCanvas(AppMOS parent) {
    }

    public final void paint(Graphics g) {
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int keyCode) {
        dismissed = true;
    }
}
