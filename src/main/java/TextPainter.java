import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws the game's text. A text is a row of glyph indices; the text tables (/dis/*.x, /dis/oiN, /f/dialogName...)
// hold "short count; count x writeUTF(row)". A glyph index is the character code, except the indices below
// LOW.length(): 0-9 the digits, 10 '+', 12 the date separator, 25 ':'.
public class TextPainter {
	static final String LOW = "0123456789+ -------------:";
	static final int LINE_HEIGHT = 14;
	public static int[] blinkColors = {0xFFFFFF, 0xE0E0A0, 0xC0C060, 0xA0A020};
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public int[][] loadRows(String path) {
		int[][] rows = null;
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			rows = new int[in.readShort()][];
			for (int k = 0; k < rows.length; k++) {
				String text = in.readUTF();
				rows[k] = new int[text.length()];
				for (int c = 0; c < text.length(); c++) {
					rows[k][c] = text.charAt(c);
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rows;
	}

	char glyph(int index) {
		return index < LOW.length() ? LOW.charAt(index) : (char) index;
	}

	int advance(int index) {
		return glyph(index) < 0x100 ? 6 : 12;
	}

	public int measureWidth(int[] text, int from, int to) {
		int width = 0;
		for (int k = from; k < to; k++) {
			width += advance(text[k]);
		}
		return width;
	}

	// the height in pixels of a box of the given number of lines
	public int measure(int lines) {
		return lines * LINE_HEIGHT;
	}

	public void drawText(int[] text, int x, int y, int color) {
		Graphics g = BaseCanvas.graphics;
		g.setClip(0, 0, 208, 208);
		g.setColor(color);
		g.setFont(font);
		for (int k = 0; k < text.length; k++) {
			g.drawChar(glyph(text[k]), x, y, Graphics.TOP | Graphics.LEFT);
			x += advance(text[k]);
		}
	}

	// anchor 2: centred on x; otherwise left-aligned at x
	public void drawAnchored(int[] text, int x, int y, int color, int anchor) {
		drawText(text, anchor == 2 ? x - measureWidth(text, 0, text.length) / 2 : x, y, color);
	}

	public void drawGlyph(int index, int x, int y, int color) {
		drawText(new int[] { index }, x, y, color);
	}

	public void drawOutlined(int[] text, int x, int y, int outlineColor, int color, int anchor) {
		drawAnchored(text, x - 1, y, outlineColor, anchor);
		drawAnchored(text, x + 1, y, outlineColor, anchor);
		drawAnchored(text, x, y - 1, outlineColor, anchor);
		drawAnchored(text, x, y + 1, outlineColor, anchor);
		drawAnchored(text, x, y, color, anchor);
	}

	// draws the lines scrolled up by scroll pixels, inside a box of the given height from y
	public void drawScrollText(int[][] lines, int height, int scroll, int x, int y, int unusedA, int unusedB, int color) {
		for (int k = 0; k < lines.length; k++) {
			int lineY = y + k * LINE_HEIGHT - scroll;
			if (lineY >= y && lineY + LINE_HEIGHT <= y + height) {
				drawText(lines[k], x, lineY, color);
			}
		}
	}

	// breaks the text into lines no wider than width
	public int[][] wrapText(int[] text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length) {
			int end = start + 1;
			while (end < text.length && measureWidth(text, start, end + 1) <= width) {
				end++;
			}
			int[] line = new int[end - start];
			System.arraycopy(text, start, line, 0, line.length);
			lines.addElement(line);
			start = end;
		}
		int[][] result = new int[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	// the digit glyphs of the number, most significant first
	public int[] fromNumber(int value) {
		value = Math.abs(value);
		int[] digits = new int[String.valueOf(value).length()];
		for (int k = digits.length - 1; k >= 0; k--) {
			digits[k] = value % 10;
			value /= 10;
		}
		return digits;
	}

	public int[] concat(int[] first, int[] second) {
		int[] joined = new int[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}
}
