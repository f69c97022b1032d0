/*
 * Shows a modal full-screen menu that centres its items on a tiled background and blocks its
 * caller until a choice is made. show resets result to the sentinel 10000 and polls it every 50
 * ms. Meanwhile keyPressed, on the event thread, moves the selection and finally writes result.
 * wrapText turns a message into width-fitted lines that replace the items, so with inactive set
 * the same canvas works as a scrolling text viewer. Items longer than wrapLength characters take
 * two rows, which both paint and the navigation code account for. The static fonts, colours and
 * background are shared with CreditsScreen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectionMenu extends FullCanvas {

	/**
	 * End index in textBuffer of each wrapped line, filled by wrapText and read back by
	 * findLineStart to place the next line.
	 */
	public int[] lineEnds;

	public int screenWidth, screenHeight;

	public int maxTextWidth;

	public int visibleRows = 8;

	public Font titleFont, itemFont, hintFont;

	public static int titleFace = Font.FACE_SYSTEM;

	public static int titleSize = Font.SIZE_LARGE;

	public static int titleStyle = Font.STYLE_BOLD;

	public static int itemFace = Font.FACE_SYSTEM;

	public static int itemSize = Font.SIZE_LARGE;

	public static int itemStyle = Font.STYLE_BOLD;

	public static int hintFace = Font.FACE_MONOSPACE;

	public static int hintSize = Font.SIZE_LARGE;

	public static int hintStyle = Font.STYLE_BOLD;

	public static int headerColor = 0xD09010;

	public static int headerLineColor = 0xF8F8F8;

	public static int titleColor = 0x000000;

	public static int itemColor = 0x2E3192;

	public int indentColor = 0x606060;

	public int selectedColor = 0xff0000;

	public int backgroundColor = 0x000000;

	public static int hintColor = 0x000000;

	public int rowHeight = 21;

	public int maxItems = 100;

	public String[] items;

	public String[] lines = new String[maxItems];

	public int selected;

	public int topIndex;

	/**
	 * Index of the last item, not the count; paint and navigation treat it as inclusive.
	 */
	public int lastIndex;

	public String leftHint, rightHint;

	public int result;

	public static Image background;

	public Image titleImage;

	public static Image[] arrows = new Image[2];

	public String title;

	public StringBuffer textBuffer;

	public boolean inactive;

	public int wrapLength = 18;

	public SelectionMenu(String title, String[] items, String leftHint, String rightHint, boolean inactive) {
		super();
		screenHeight = this.getHeight();
		screenWidth = this.getWidth();
		lineEnds = new int[maxItems];
		maxTextWidth = screenWidth - 6;
		if (items != null) {
			this.items = new String[items.length];
			for (int i = 0; i < items.length; i++)
				this.items[i] = new String(items[i]);
			lastIndex = this.items.length - 1;
		}
		selected = 0;
		this.title = title;
		this.leftHint = leftHint;
		this.rightHint = rightHint;
		this.inactive = inactive;
		titleImage = null;
		titleFont = Font.getFont(titleFace, titleStyle, titleSize);
		itemFont = Font.getFont(itemFace, itemStyle, itemSize);
		hintFont = Font.getFont(hintFace, hintStyle, hintSize);
	}

	/**
	 * Scans from ind adding character widths until it reaches a newline (returned as the end), the
	 * end of the text, or the width limit, where it backs off one character. If the character
	 * after that end is not a space, the break moves back to the last space after ind so words
	 * stay whole; with no such space the hard break is kept.
	 */
	private final int findLineEnd(int ind) {
		int guess, bound;
		int lineWidth = 0;
		int lineEnd = ind;
		bound = textBuffer.length() - 1;
		guess = ind;

		for (;;) {
			char c = textBuffer.charAt(guess);
			if (c == '\n') {
				return guess;
			}
			lineWidth += itemFont.charWidth(c);
			if (lineWidth > maxTextWidth) {
				guess--;
				lineEnd = guess;
				break;
			}
			if (guess < bound) guess++;
			else {
				lineEnd = guess;
				break;
			}
		}
		// Now try to break the text at space.
		if (lineEnd < bound && textBuffer.charAt(lineEnd + 1) != ' ') {
			// search backwards for appropriate location to break the line
			for (int i = lineEnd; i > ind; i--) {
				if (textBuffer.charAt(i) == ' ') {
					lineEnd = i;
					break;
				}
			}
		}
		return lineEnd;
	}

	/**
	 * A line starts one past the previous line's end, so lineEnds[line - 1] must already be set; a
	 * single leading space is skipped unless another space follows it.
	 */
	private final int findLineStart(int line) {
		int lineStart;
		if (line > 0) {
			lineStart = lineEnds[line - 1] + 1;
			int last = textBuffer.length() - 1;
			if (lineStart < last && textBuffer.charAt(lineStart) == ' ') {
				if (lineStart + 1 < last && textBuffer.charAt(lineStart + 1) != ' ') lineStart++;
			}
		} else {
			lineStart = 0;
		}
		return lineStart;
	}

	public final void wrapText(String message) {
		try {
			int messLength = message.length();
			textBuffer = new StringBuffer(messLength);
			char[] chArray;
			if (message != null) {
				textBuffer.insert(0, message);
				int lineStart;
				int lineNo = 0;
				int lineEnd = -1;
				lastIndex = 0;
				int lpos = 0;
				// Ends when a line finishes on the buffer's last character; a trailing newline
				// also counts.
				while (lineEnd != textBuffer.length() - 1) {
					lineStart = findLineStart(lpos);
					lineEnd = findLineEnd(lineStart);
					lpos++;
					lineEnds[lineNo++] = lineEnd;
					// A line ending at a newline is copied without it; otherwise the end character
					// is included.
					if (textBuffer.charAt(lineEnd) == '\n') chArray = new char[lineEnd - lineStart];
					else
						chArray = new char[lineEnd - lineStart + 1];

					if (textBuffer.charAt(lineEnd) == '\n') textBuffer.getChars(lineStart, lineEnd, chArray, 0);
					else
						textBuffer.getChars(lineStart, lineEnd + 1, chArray, 0);
					lines[lastIndex] = new String(chArray);
					lastIndex++;
				}
			}
		} catch (Exception e) {
		}
		// Any exception while wrapping is swallowed and the lines produced so far are kept; for
		// example text needing more than maxItems lines stops when lineEnds overflows on the
		// 101st. Those lines are then copied into a new items array, and lastIndex turns from a
		// count into the last index.
		items = null;
		System.gc();
		items = new String[lastIndex];
		for (int i = 0; i < lastIndex; i++)
			items[i] = new String(lines[i]);
		lastIndex--;
		System.gc();
	}

	/**
	 * Digit and pound keys keep their raw codes while all others become game actions, so the
	 * switch in keyPressed can match both KEY_NUM2 and UP.
	 */
	private final int mapKey(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9:
		case Canvas.KEY_POUND:
			return keyCode;
		default:
			return getGameAction(keyCode);
		}
	}

	/**
	 * Shows the menu and waits until it is closed. Returns the selected item index plus one, 0 when cancelled, or -1 if the wait is interrupted.
	 */
	public final int show(Display disp) {
		return show(disp, 0);
	}

	/**
	 * Shows the menu and waits until it is closed. Returns the selected item index plus one, 0 when cancelled, or -1 if the wait is interrupted. The parameter selItem is the item selected initially.
	 */
	public final int show(Display disp, int selItem) {
		// 10000 means no answer yet; keyPressed replaces it with selected + 1 on FIRE or the left
		// soft key, or with 0 on the right soft key.
		result = 10000;
		topIndex = 0;
		selected = selItem;
		disp.setCurrent(this);
		repaint();
		while (result == 10000) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				return -1;
			}
		}
		return result;
	}

	public final void paint(Graphics g) {
		if (background != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < screenWidth / background.getWidth() + 1; i++)
				for (int j = 0; j < screenHeight / background.getHeight() + 1; j++) g.drawImage(background, i * background.getWidth(), j * background.getHeight(), Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (titleImage == null) {
			g.setFont(titleFont);
			g.setColor(headerColor);
			g.fillRect(0, 0, screenWidth, titleFont.getHeight() + 2);
			g.setColor(headerLineColor);
			for (int i = 0; i < titleFont.getHeight() + 2; i++)
				if (i % 2 != 0) g.drawLine(0, i, screenWidth, i);
			g.setColor(titleColor);
			g.drawString(title, screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
		} else g.drawImage(titleImage, screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
		g.setFont(itemFont);
		int rowsToDraw = (lastIndex - topIndex + 1) > visibleRows ? visibleRows : lastIndex - topIndex + 1;
		boolean shortList = (rowsToDraw < visibleRows);
		// Centres the block of rows vertically; for example height 208, font 20 and 4 rows give 94
		// + 20 - 42 - 3 = 69.
		int baseY = ((screenHeight - itemFont.getHeight()) / 2) + itemFont.getHeight() - ((rowsToDraw * rowHeight) / 2) - 3;
		// In a short list each long item adds a row, so the block moves up half a row for it; the
		// i++ leaves the item after it out of this check.
		if (shortList) {
			for (int i = topIndex; i < topIndex + visibleRows && i < lastIndex; i++)
				if (items[i].length() > wrapLength) {
					baseY -= rowHeight / 2;
					i++;
				}
		}
		int iToDraw, j;

		for (j = iToDraw = topIndex; j < topIndex + visibleRows && iToDraw <= lastIndex; iToDraw++, j++) {

			String itemToDraw = items[iToDraw];
			// The selected item is first drawn one pixel right and down in selectedColor, and the
			// normal-colour text drawn over it below leaves that as an offset highlight; inactive
			// menus get no highlight.
			if (selected == iToDraw && !inactive) {
				g.setColor(selectedColor);
				if (itemToDraw.length() > wrapLength) {
					// A long item is split at the first space at or after its midpoint, and the
					// second half goes on the next row.
					String s = itemToDraw.substring(0, itemToDraw.indexOf(' ', itemToDraw.length() / 2));
					String ss = itemToDraw.substring(itemToDraw.indexOf(' ', itemToDraw.length() / 2) + 1);
					g.drawString(s, (screenWidth - itemFont.stringWidth(s)) / 2 + 1, baseY + ((j - topIndex) * (rowHeight)) + 1, Graphics.TOP | Graphics.LEFT); 
					if (j + 1 < topIndex + visibleRows) g.drawString(ss, (screenWidth - itemFont.stringWidth(ss)) / 2 + 1, baseY + ((j - topIndex+1) * (rowHeight)) -2+  1, Graphics.TOP | Graphics.LEFT);
				} else g.drawString(itemToDraw, (screenWidth - itemFont.stringWidth(itemToDraw)) / 2 + 1, baseY + ((j - topIndex) * (rowHeight)) + 1, Graphics.TOP | Graphics.LEFT);
			}
			// Items starting with a space are drawn in indentColor, and keyPressed moves the
			// selection past them.
			if (itemToDraw.length() > 0 && itemToDraw.toCharArray()[0] == ' ') g.setColor(indentColor);
			else
				g.setColor(itemColor);
			// Long items are split only when the menu is active; j++ consumes the extra row, and
			// each split moves the later rows up 2 pixels.
			if (itemToDraw.length() > wrapLength && !inactive) {
				String s = itemToDraw.substring(0, itemToDraw.indexOf(' ', itemToDraw.length() / 2));
				String ss = itemToDraw.substring(itemToDraw.indexOf(' ', itemToDraw.length() / 2) + 1);
				g.drawString(s, (screenWidth - itemFont.stringWidth(s)) / 2, baseY + ((j - topIndex) * (rowHeight)), Graphics.TOP | Graphics.LEFT);
				j++;
				if (j < topIndex + visibleRows) g.drawString(ss, (screenWidth - itemFont.stringWidth(ss)) / 2, baseY + ((j - topIndex) * (rowHeight)) -2, Graphics.TOP | Graphics.LEFT);
				baseY -= 2;
			} else g.drawString(itemToDraw, (screenWidth - itemFont.stringWidth(itemToDraw)) / 2, baseY + ((j - topIndex) * (rowHeight)), Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(hintColor);
		g.setFont(hintFont);

		if (leftHint != null && leftHint.length() > 0) g.drawString(leftHint, 3, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

		if (rightHint != null && rightHint.length() > 0) g.drawString(rightHint, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

		// arrows[0] shows when rows lie above topIndex and arrows[1] when rows lie below the page;
		// both appear side by side when both hold.
		if (topIndex > 0 || topIndex + visibleRows - 1 < lastIndex) {
			if (topIndex > 0 && topIndex + visibleRows - 1 < lastIndex) {
				g.drawImage(arrows[0], screenWidth / 2 - arrows[0].getWidth(), screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(arrows[1], screenWidth / 2 + arrows[1].getWidth(), screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			} else if (topIndex > 0) g.drawImage(arrows[0], screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			else
				g.drawImage(arrows[1], screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public final void keyPressed(int keyCode) {

		// Soft keys are handled at the end: the left one closes the menu only with a non-empty
		// leftHint, and the right one only with a non-empty rightHint.
		if (!(keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY2)) {
			int gameAction = mapKey(keyCode);
			switch (gameAction) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				// In inactive mode UP always scrolls the page; in active mode it does so only when
				// the selection is on the top row. At the very top an active menu wraps to the
				// last item and sets topIndex so that item sits on the bottom row, moving topIndex
				// down one more for each long item on the page.
				if (selected == topIndex || inactive) {
					if (topIndex > 0) {
						topIndex--;
						selected--;
					} else if (!inactive) {
						selected = lastIndex;
						topIndex = selected - visibleRows + 1;
						for (int i = topIndex < 0 ? 0 : topIndex; i < lastIndex && i < topIndex + visibleRows; i++)
							if (items[i].length() > wrapLength) topIndex++;
						if (topIndex < 0) topIndex = 0;
					}
				} else
					selected--;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				if (!inactive) {
					// The bottom row is one less for each of the first three visible items that is
					// long. Items past lastIndex count as short.
					if (selected == topIndex + visibleRows - 1 - (items[topIndex].length() > wrapLength ? 1 : 0) - (topIndex + 1 <= lastIndex && items[topIndex + 1].length() > wrapLength ? 1 : 0) - (topIndex + 2 <= lastIndex && items[topIndex + 2].length() > wrapLength ? 1 : 0)) {
						if (selected == lastIndex) {
							selected = 0;
							topIndex = 0;
						} else {
							selected++;
							topIndex++;
						}
					} else if (selected == lastIndex) {
						selected = 0;
						topIndex = 0;
					} else
						selected++;
				} else if (topIndex + visibleRows - 1 < lastIndex) {
					topIndex++;
					selected++;
				}
				break;
			case Canvas.FIRE:
				result = selected + 1;
				break;
			}
			// Landing on an item that starts with a space replays the same key, so the selection
			// moves past it; repainting waits until a plain item is reached.
			if (!inactive && items[selected].length() > 0 && items[selected].toCharArray()[0] == ' '){
				keyPressed(keyCode);
			}
			else{ 
				// serviceRepaints makes the pending paint finish before the key event returns.
				repaint();
				serviceRepaints();
			}
			
		} else if (keyCode == FullCanvas.KEY_SOFTKEY1 && leftHint != null && leftHint.length() > 0) result = selected + 1;
		else if (keyCode == FullCanvas.KEY_SOFTKEY2 && rightHint != null && rightHint.length() > 0) result = 0;
	}
}
