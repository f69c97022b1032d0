/*
 * Scrolls a fixed list of credit lines upward beneath a striped "Credits" header, driven by a
 * shared background CreditsTicker. initLayout must run before any scrolling: it starts the thread
 * once, measures the header and view, sets the starting offset and attaches this screen. From then
 * on the ticker calls scrollStep every delay milliseconds. scrollStep reads the key held in the
 * static keyCode to choose the step, then repaints; once the text has scrolled past, it acts as
 * the left soft key, which detaches the ticker. Painting reuses SelectionMenu's static background,
 * fonts and colours.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CreditsScreen extends FullCanvas {


	/**
	 * Static and created only once by startTicker, so one thread serves every screen; a screen is
	 * detached by clearing the ticker's screen field rather than by ending the thread.
	 */
	public static CreditsTicker ticker;

	/**
	 * Key currently held down, or 0 when none; written by key events and read by scrollStep on the
	 * ticker thread.
	 */
	public static int keyCode; 

	public int width;

	public int height;

	/**
	 * Pixels the text has moved up; paint draws the first line at viewBottom minus this value.
	 */
	public int scrollOffset;
	
	public int headerHeight;
	
	public int viewBottom;

	public String[] lines;
	/**
	 * Creates a new instance of CreditsScreen
	 */
	public CreditsScreen() {
		super();
		width = getWidth();
		height = getHeight();
	}

	public final void stopTicker() {

		if (ticker != null) {
			// Clearing the screen leaves the thread looping but stops its scrollStep calls; only
			// requestStop ends the loop.
			ticker.screen = null;
			ticker.delay = 200;
		}
	}

	public final void hideNotify() {
		ticker.paused = true;
		keyCode = 0;
		stopTicker();


	}

	public final void showNotify() {
		ticker.paused = false;
		AppMOS.instance.creditsActive = false;
	}

	public final void keyPressed(int keyCode) {
		if (keyCode == FullCanvas.KEY_SOFTKEY1) {
			stopTicker();
			AppMOS.instance.creditsActive = false;
		} else
			this.keyCode = keyCode;
	}

	public final void keyReleased(int keyCode) {
		this.keyCode = 0;
	}

	public final void startTicker() {
		keyCode = 0;
		if (ticker == null) {
			ticker = new CreditsTicker(this);
			Thread thread = new Thread(ticker);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	public final void requestStop() {
		if (ticker != null)
			ticker.finished = true;
	}

	public CreditsScreen(int variant) {
		this();
		scrollOffset = 0;
		lines = new String[] { "PUBLISHER TEAM", "", "Executive Producer:", "Alan Brooks", "", "Producer:", "Bernard",
				"T. Calloway", "", "Associate Producer:", "Carl Denton", "", "Assistant Producer:", "Diana Ellery",
				"", "Test Lead:", "Edgar R. Fenn", "", "Testers:", "Felix Garner", "Greta Holm", "Hugo Ingram",
				"Ivan Jarvis", "Julian Kemp", "", "", "DEVELOPMENT TEAM", "", "Programmer:", "Konrad Lasko", "",
				"Artists:", "Leon Markov", "Milan Novak", "", "Composer:", "Nestor Orlov", "", "Designer:",
				"Oscar Pell", "", "Technical Writers:", "Paula Quist", "Rita Sommer", "", "Testers:",
				"Simon Tarkov", "Tamara Ulyanin", "Boris Volkin", "Pavel Weston", "", "Producers:",
				"Victor Yates", "Walter Zane", "", "Executive Producer:", "Xavier Abbot" };
	}

	public final void scrollStep() {
		try {
			// With no key held keyCode is 0, for which getGameAction throws
			// IllegalArgumentException, so the catch supplies the default 2-pixel drift.
			if (keyCode == Canvas.KEY_NUM8 || getGameAction(keyCode) == Canvas.DOWN)
				scrollOffset += 8;
			else if (keyCode == Canvas.KEY_NUM2 || getGameAction(keyCode) == Canvas.UP) {
				// Scrolling back is clamped to the offset initLayout starts from, so the text
				// cannot be pulled below its starting position.
				scrollOffset -= 8;
				if (scrollOffset < ((viewBottom-headerHeight)/2)+2)
					scrollOffset = ((viewBottom-headerHeight)/2)+2;
			} else
				scrollOffset += 2;
			}
		catch (Exception e) { scrollOffset += 2; }
		// The end test measures lines with the large bold monospace font, not the item font paint
		// uses; for example 10 lines of height 20 and a 167-pixel view finish once the offset
		// passes 200 + 167 = 367.
		if (scrollOffset > (lines.length * Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight()) + viewBottom-headerHeight) keyPressed(FullCanvas.KEY_SOFTKEY1); // таймер вызывает из scrollStep keyPressed с -6
		else repaint();
	}

public	void paint(Graphics g) {
		if(SelectionMenu.background != null) {
			g.setClip(0, 0, width, height);
			for (int i = 0; i < width / SelectionMenu.background.getWidth() + 1; i++)
				for (int j = 0; j < height / SelectionMenu.background.getHeight() + 1; j++) g.drawImage(SelectionMenu.background, i * SelectionMenu.background.getWidth(), j * SelectionMenu.background.getHeight(), Graphics.TOP | Graphics.LEFT);

		}

		g.setFont(Font.getFont(SelectionMenu.titleFace, SelectionMenu.titleStyle, SelectionMenu.titleSize));
		g.setColor(SelectionMenu.headerColor);
		g.fillRect(0, 0, width, g.getFont().getHeight());

		g.setColor(SelectionMenu.headerLineColor);
		for (int i = 0; i < g.getFont().getHeight(); i++) if (i % 2 != 0) g.drawLine(0, i, width, i);
		g.setColor(SelectionMenu.titleColor);
		String s = "Credits";
		g.drawString(s, (width - g.getFont().stringWidth(s)) / 2, 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x00000000);
		g.drawLine(0, headerHeight, width, headerHeight);
		g.setFont(Font.getFont(SelectionMenu.itemFace, SelectionMenu.itemStyle, SelectionMenu.itemSize));

		g.setClip(0, headerHeight+1, width, viewBottom-headerHeight);
		g.setColor(SelectionMenu.itemColor);
		// Lines are laid out downward from this y; for example viewBottom 187 and offset 85 put
		// the first line at 102.
		int drawPos = viewBottom-scrollOffset;
		// Skip lines that are above the viewable area
		int topLine = 0;
		// Advances past whole lines whose bottom is still above the header, so the drawing loop
		// starts at the first line that can show.
		while (drawPos + g.getFont().getHeight() < headerHeight) {
			drawPos += g.getFont().getHeight();
			topLine++;
		}

		if (topLine < lines.length) {
			int i;
			for (i = topLine; i < lines.length && drawPos < viewBottom; i++) {
				g.drawString(lines[i], (width - g.getFont().stringWidth(lines[i])) / 2, drawPos, Graphics.TOP | Graphics.LEFT);
				drawPos += g.getFont().getHeight();
			}
		}
		g.setClip(0, 0, width, height);
		g.setColor(SelectionMenu.hintColor);
		g.setFont(Font.getFont(SelectionMenu.hintFace, SelectionMenu.hintStyle, SelectionMenu.hintSize));
		g.drawString("OK", 0, height, Graphics.BOTTOM | Graphics.LEFT);		
	}

	public final void initLayout() {
		startTicker();

		headerHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight();
		viewBottom = height- 21;
		ticker.delay = 200;
		// Starts the text halfway down the view plus 2 pixels; for example viewBottom 187 and
		// header 20 give 167 / 2 + 2 = 85.
		scrollOffset = ((viewBottom-headerHeight)/2)+2;

		ticker.screen = this;
	}
}
