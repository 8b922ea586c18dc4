/*
 * Lays out a draft's body as rows of text and picture cells for a given width and height.
 * layoutAll splits the text at emoji tags and "/pic" tokens found by findNextToken, then places
 * pieces left to right: text through layoutText, and each token as a 22-pixel cell. Positions
 * travel between steps packed into one int, row in the high 16 bits and x in the low 16. Each call
 * rebuilds lines and rowCount from the draft, and relayout repeats it after the draft changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

final class TextLayout {
	private Font font;
	private int lineValues;
	private final int maxWidth;
	int rowHeight;
	int visibleRows;
	Vector lines;
	int scrollRow;
	private int width;
	int rowCount;
	final ChatPostScreen owner;

	public TextLayout(ChatPostScreen owner, int width, int height) {
		this.owner = owner;
		font = Fonts.defaultFont;
		lineValues = font.getHeight();
		// Rows are never shorter than a picture cell: a font height of 16 gives 22, and a height
		// of 100 then shows 100 / 22 = 4 rows.
		rowHeight = Math.max(lineValues + 2, 22);
		lines = new Vector(5);
		this.width = width;
		visibleRows = height / rowHeight;
		// Leaves a 4-pixel margin for items placed at x + 2.
		maxWidth = this.width - 4;
		layoutAll();
	}

	void layoutAll() {
		lines.removeAllElements();
		String text = owner.draft.buildBody();
		int itemColor = MainScreen.colors.textColor;
		Font f = font;
		int x = 0;
		int row = 0;
		int searchFrom = x;
		Vector seq = new Vector();
		// Splits the text into strings and Integer token codes in order, stopping at the end of
		// the text.
		while (true) {
			int next;
			if ((next = findNextToken(text, searchFrom)) == -1) {
				seq.addElement(text.substring(searchFrom));
				break;
			}
			// Example: a token of type 3 at index 5 arrives as 5 << 16 | 3 and is unpacked to 5
			// and 3.
			int tokenAt = next >> 16;
			int tokenType = (short) next;
			if (tokenAt != 0) {
				seq.addElement(text.substring(searchFrom, tokenAt));
			}
			seq.addElement(new Integer(tokenType));
			// a picture token is "/pic" followed by a single hex digit
			searchFrom = tokenAt
					+ (tokenType >= SmileyPicker.emojiTags.length
							? "/pic".length() + 1
							: SmileyPicker.emojiTags[tokenType].length());
			if (searchFrom >= text.length()) {
				break;
			}
		}
		int count = seq.size();
		for (int index = 0; index < count; index++) {
			Object o;
			if ((o = seq.elementAt(index)) instanceof String) {
				int packed;
				int result = packed = layoutText((String) o, itemColor, f, (short) row, (short) x);
				row = result >> 16;
				x = (short) packed;
			} else if (o instanceof Integer) {
				int startX;
				int code;
				// Codes past the emoji tag table are pictures; the offset from the table's end
				// gives the picture index.
				if ((code = (Integer) o) >= SmileyPicker.emojiTags.length) {
					int picIndex = code - SmileyPicker.emojiTags.length;
					startX = x;
					int packed;
					// A cell that would pass maxWidth wraps to the next row and ends at x = 22.
					if (startX + 22 <= maxWidth) {
						x = (short) (startX + 22);
					} else {
						x = 22;
						row = (short) (row + 1);
					}
					ItemList picItem;
					(picItem = new ItemList(owner, new Integer(picIndex), 2, row)).offset.x = x + 2
							- 22;
					picItem.offset.y = row * rowHeight + (rowHeight - 22) / 2;
					lines.addElement(picItem);
					packed = row << 16 | x & 65535;
					row = packed >> 16;
					x = (short) packed;
				} else {
					startX = x;
					int packed;
					if (startX + 22 <= maxWidth) {
						x = (short) (startX + 22);
					} else {
						x = 22;
						row = (short) (row + 1);
					}
					ItemList item;
					(item = new ItemList(owner, new Integer(code), 1, row)).offset.x = x + 2 - 22;
					item.offset.y = row * rowHeight + (rowHeight - 22) / 2;
					lines.addElement(item);
					packed = row << 16 | x & 65535;
					row = packed >> 16;
					x = (short) packed;
				}
			}
		}
		// The last row used, plus one.
		rowCount = ((row << 16 | x & 65535) >> 16) + 1;
	}

	// Returns the row in the high 16 bits and the x position after the text in the low 16 bits.
	private int layoutText(String text, int itemColor, Font f, short row, short x) {
		char[] chars = text.toCharArray();
		int i = 0;
		while (true) {
			StringBuffer lineBuf = new StringBuffer();
			int left = x + 2;
			int top = row * rowHeight + (rowHeight - f.getHeight()) / 2;
			int cw;
			// Greedily adds characters while they fit. A newline ends the line but stays in its
			// text.
			while (i < chars.length && (cw = f.charWidth(chars[i])) + x <= maxWidth) {
				char ch = chars[i++];
				lineBuf.append(ch);
				x += cw;
				if (ch == '\n') {
					break;
				}
			}
			ItemList item;
			(item = new ItemList(owner, lineBuf.toString(), 0, row)).offset.x = left;
			item.offset.y = top;
			item.font = f;
			lines.addElement(item);
			// Even an empty string adds an empty item at the current position.
			if (i == chars.length) {
				return row << 16 | x & 65535;
			}
			x = 0;
			++row;
		}
	}

	// Returns the position of the nearest token in the high 16 bits and its type in the low 16 bits, or -1.
	private static int findNextToken(String text, int from) {
		int bestIdx = -1;
		int bestToken = -1;
		for (int t = 0; t < SmileyPicker.emojiTags.length; t++) {
			int idx;
			// Keeps the earliest match; on a tie the lower type wins.
			if ((idx = text.indexOf(SmileyPicker.emojiTags[t], from)) >= 0 && (bestIdx < 0 || idx < bestIdx)) {
				bestIdx = idx;
				bestToken = t;
			}
		}
		// Only "/pic0" to "/pic4" are searched for, each coded after the emoji types.
		for (int i = 0; i < 5; i++) {
			String pic = new StringBuffer().append("/pic").append(Integer.toHexString(i)).toString();
			int idx;
			if ((idx = text.indexOf(pic, from)) >= 0 && (bestIdx < 0 || idx < bestIdx)) {
				bestIdx = idx;
				bestToken = SmileyPicker.emojiTags.length + i;
			}
		}
		if (bestIdx < 0) {
			return -1;
		}
		return bestIdx << 16 | bestToken & 65535;
	}

	static void relayout(TextLayout layout) {
		layout.layoutAll();
	}
}
