/*
 * Keeps a vertical list of MenuItem rows, works out the slice that fits in its height, tracks one
 * focused row, and turns key codes into focus moves or selections. Rows come from addItem or
 * addText, and refresh must run afterwards: focusIndex and visibleCount stay -1 until it computes
 * the window and the first focus. refresh and moveFocus keep topIndex, visibleCount, focusIndex
 * and focused in step, and every focus change they make ends in updateSoftKeys, which picks the
 * corner labels. handleKey passes the chosen row to host.onItemSelected, and paint draws the
 * window, the soft-key labels and the scroll indicators.
 */
import java.util.Vector;

public final class Menu {
	/**
	 * leftIcon and rightIcon at -1 mean no corner label. focusIndex, visibleCount and fixedHeight
	 * at -1 mean not yet computed or not used. alignment is handed unchanged to each row's paint
	 * as its anchor.
	 */
	public Menu(final int width, final int height) {
		this.leftIcon = -1;
		this.rightIcon = -1;
		this.alignment = 17;
		this.originX = 0;
		this.originY = 0;
		this.items = new Vector();
		this.iconsVisible = true;
		this.focusIndex = -1;
		this.visibleCount = -1;
		this.fixedHeight = -1;
		this.spare = 0;
		this.spareFlag = false;
		this.font = 3;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Stamps the row with its position in the list before appending it, so the first row added
	 * gets 0.
	 */
	public final MenuItem addItem(final MenuItem menuItem) {
		menuItem.index = (short)this.items.size();
		this.items.addElement(menuItem);
		return menuItem;
	}
	
	/**
	 * Splits the text at each newline, wraps each segment to this menu's width with wrapText, and
	 * appends one kind-1 row per wrapped line. Kind-1 rows are never selectable, so the text can't
	 * take focus. For example, "ab\ncd" wraps "ab" (index 0, end 2), then moves index to 3 and
	 * wraps "cd" (end 5), and stops at index 6.
	 */
	public final void addText(final String s) {
		final int font = this.font;
		// An empty string still adds one row holding a single space, so the blank line keeps its
		// height.
		if(s.length() == 0) {
			final MenuItem menuItem;
			(menuItem = new MenuItem(1, " ")).font = (byte)font;
			menuItem.spacing = (short)0;
			this.items.addElement(menuItem);
			return;
		}
		int index = 0;
		int end;
		if((end = s.indexOf("\n")) < 0) {
			end = s.length();
		}
		// Empty segments (a leading newline, or two in a row) add no lines: index then equals end.
		while(index < s.length()) {
			final String[] lines = wrapText(s.substring(index, end), this.width, font);
			for(int i = 0; index < end && i < lines.length; ++i) {
				final MenuItem menuItem2;
				(menuItem2 = new MenuItem(1, lines[i])).font = (byte)font;
				menuItem2.spacing = (short)0;
				this.items.addElement(menuItem2);
			}
			// Skips past the newline just handled; end becomes the next newline, or the string
			// length when no newline is left.
			if((end = s.indexOf("\n", index = end + 1)) < 0) {
				end = s.length();
			}
		}
	}
	
	/**
	 * Scrolls back to the top and restores each kind-0 row's default font, which clears any focus
	 * highlight. It then recomputes the window and focuses the first selectable row inside it.
	 */
	public final void refresh() {
		this.topIndex = 0;
		this.focusIndex = -1;
		final int size = this.items.size();
		for(int i = 0; i < size; ++i) {
			final MenuItem menuItem;
			if((menuItem = (MenuItem)this.items.elementAt(i)).kind == 0) {
				menuItem.font = menuItem.defaultFont;
			}
		}
		this.updateWindow();
		int min;
		// advance to the first selectable item among the visible ones
		for(min = Math.min(this.visibleCount, this.items.size()); ++this.focusIndex < min && !((MenuItem)this.items.elementAt(this.focusIndex)).isSelectable(); ) {}
		// When no visible row is selectable, focus falls back to the last visible row. With an
		// empty list this gives -1, and focused keeps whatever value it had before.
		if(this.focusIndex == min) {
			this.focusIndex = min - 1;
		}
		if(this.focusIndex >= 0) {
			this.focused = (MenuItem)this.items.elementAt(this.focusIndex);
		}
		this.updateSoftKeys();
	}
	
	/**
	 * Counts how many rows fit from topIndex. A row counts only if its own height still fits; its
	 * spacing is added only after that check, so the last row's spacing may run past the limit.
	 * For example, with a height of 100 and rows 30 high with spacing 5, the running totals are
	 * 30, 65 and 100 (all fit) and then 135, so visibleCount is 3.
	 */
	final void updateWindow() {
		int height = this.height;
		if(this.fixedHeight > 0) {
			height = this.fixedHeight;
		}
		int i = 0;
		final int size = this.items.size();
		int end;
		for(end = this.topIndex; !this.items.isEmpty() && end < size; ) {
			final MenuItem menuItem;
			if((i += (menuItem = (MenuItem)this.items.elementAt(end)).getHeight()) > height) {
				break;
			}
			i += menuItem.spacing;
			++end;
		}
		this.visibleCount = end - this.topIndex;
	}
	
	/**
	 * Flag 0x40000 turns off focus movement entirely. The same flag switches paint to free,
	 * clipped scrolling.
	 */
	private void moveFocus(final boolean up) {
		if(this.items.isEmpty()) {
			return;
		}
		if((this.flags & 0x40000) != 0x0) {
			return;
		}
		if(up) {
			// Going up can reach at most the row just above the window, or row 0 when flag 0x20 is
			// set. Reaching that limit without flag 0x100 wraps focus to the last row.
			int max = Math.max(0, this.topIndex - 1);
			if((this.flags & 0x20) != 0x0) {
				max = 0;
			}
			if(this.focusIndex == max && (this.flags & 0x100) == 0x0) {
				this.focusIndex = this.items.size() - 1;
				this.focused = (MenuItem)this.items.elementAt(this.focusIndex);
				// Uses the old window's visibleCount to place the last row at the bottom.
				// updateWindow then recounts the rows for the new top.
				this.topIndex = this.items.size() - this.visibleCount;
				this.updateWindow();
				this.updateSoftKeys();
				return;
			}
			// Steps back until a selectable row is found. If none is found it stops on the limit
			// row, even when that row is not selectable.
			while(this.focusIndex > max) {
				final MenuItem menuItem;
				final int focusIndex = this.focusIndex - 1;
				this.focusIndex = focusIndex;
				if((menuItem = (MenuItem)this.items.elementAt(focusIndex)).isSelectable()) {
					break;
				}
			}
			if(this.focusIndex < this.topIndex) {
				this.topIndex = this.focusIndex;
				this.updateWindow();
			}
		}
		else {
			// Going down can reach one row past the window, capped at the last row. For example,
			// topIndex 2 and visibleCount 4 give lastVisible 5 and last min(size-1, 6).
			int lastVisible = this.topIndex + this.visibleCount - 1;
			int last = Math.min(this.items.size() - 1, lastVisible + 1);
			if((this.flags & 0x20) != 0x0) {
				last = this.items.size() - 1;
			}
			if(this.focusIndex == last && (this.flags & 0x100) == 0x0) {
				this.focusIndex = 0;
				this.focused = (MenuItem)this.items.elementAt(this.focusIndex);
				this.topIndex = 0;
				this.updateWindow();
				this.updateSoftKeys();
				return;
			}
			while(this.focusIndex < last) {
				final MenuItem menuItem2;
				final int focusIndex2 = this.focusIndex + 1;
				this.focusIndex = focusIndex2;
				if((menuItem2 = (MenuItem)this.items.elementAt(focusIndex2)).isSelectable()) {
					break;
				}
			}
			// Scrolls one row at a time, because each row's height changes how many rows the new
			// window holds. Each step recounts the window before the focus is checked again.
			while(this.focusIndex > lastVisible) {
				++this.topIndex;
				this.updateWindow();
				lastVisible = this.topIndex + this.visibleCount - 1;
			}
		}
		this.focused = (MenuItem)this.items.elementAt(this.focusIndex);
		this.updateSoftKeys();
	}
	
	/**
	 * Recomputes both corner labels from scratch. The left one may be set directly from the left
	 * soft key or from the focused row; otherwise each side falls back to labelOf. Flag 0x4000, or
	 * having no focused row, skips the direct choices.
	 */
	public final void updateSoftKeys() {
		this.leftIcon = -1;
		this.rightIcon = -1;
		if(this.focused != null && (this.flags & 0x4000) == 0x0) {
			if(this.softKeyLeft != null && this.softKeyLeft.kind == 4) {
				this.leftIcon = 72;
			}
			else if(this.softKeyLeft != null && this.softKeyLeft.kind == 1) {
				this.leftIcon = (Integer)this.softKeyLeft.value;
			}
			else if(this.focused.kind == 0) {
				// A kind-0 row of type 4, 1 or 3 with no label gets 69. Every other kind-0 row
				// gets 70, or 69 when flag 0x1000 is set.
				if((this.focused.type != 4 && this.focused.type != 1 && this.focused.type != 3) || this.focused.labelIndex != -1) {
					if((this.flags & 0x1000) != 0x0) {
						this.leftIcon = 69;
					}
					else {
						this.leftIcon = 70;
					}
				}
				else {
					this.leftIcon = 69;
				}
			}
		}
		if(this.leftIcon == -1) {
			this.leftIcon = labelOf(this.softKeyLeft);
		}
		if(this.rightIcon == -1) {
			this.rightIcon = labelOf(this.softKeyRight);
		}
	}
	
	/**
	 * Returns the text index a soft-key row shows: intValue for kind-0 rows of type 3 and for
	 * kind-3 rows, the unboxed value for kind-0 rows of type 4, and -1 for null or any other row.
	 */
	private static int labelOf(final MenuItem menuItem) {
		if(menuItem != null) {
			if(menuItem.kind == 0) {
				if(menuItem.type == 4) {
					return (Integer)menuItem.value;
				}
				if(menuItem.type == 3) {
					return menuItem.intValue;
				}
			}
			else if(menuItem.kind == 3) {
				return menuItem.intValue;
			}
		}
		return -1;
	}
	
	public final void handleKey(final int key) {
		MenuItem menuItem = null;
		// Keys 18 and 9 move focus down; keys 17 and 3 move it up.
		if(key == 18 || key == 9) {
			this.moveFocus(false);
		}
		else if(key == 17 || key == 3) {
			this.moveFocus(true);
		}
		else if(this.focused != null && this.focused.kind == 0) {
			boolean activate = false;
			boolean key16 = key == 16;
			boolean key6 = key == 6;
			// A kind-0 focused row is activated by key 16 or 6, or by key 14 when flag 0x4000 is
			// clear.
			activate |= key16;
			activate |= key6;
			activate |= (key == 14 && (this.flags & 0x4000) == 0x0);
			if(activate) {
				menuItem = this.focused;
				if(this.focused.kind == 0) {
					if(this.focused.type == 6 || this.focused.type == 5) {
						// Option rows cycle through their choices: type 6 holds an int array and
						// type 5 an object array. index marks the current choice.
						final int count = (this.focused.type == 6) ? ((int[])this.focused.value).length : ((Object[])this.focused.value).length;
						if(key == 19) {
							final MenuItem focused = this.focused;
							final int index = focused.index - 1;
							focused.index = (short)index;
							if(index < 0) {
								this.focused.index = (short)(count - 1);
							}
						}
						else {
							final MenuItem focused2 = this.focused;
							final int index2 = focused2.index + 1;
							focused2.index = (short)index2;
							// Moving past the last choice wraps back to 0. With 3 choices, index
							// goes 2, then 3, then is reset to 0.
							if(index2 == count) {
								this.focused.index = (short)0;
							}
						}
					}
					else if(key == 19 || key == 20) {
						menuItem = null;
					}
				}
			}
		}
		// When no focused row was taken, keys 14, 16 and 6 fall back to the left soft key, and
		// keys 13 and 15 to the right one.
		if(menuItem == null && (key == 14 || key == 16 || key == 6) && this.softKeyLeft != null) {
			menuItem = this.softKeyLeft;
		}
		if(menuItem == null && (key == 13 || key == 15) && this.softKeyRight != null) {
			menuItem = this.softKeyRight;
		}
		if(menuItem != null) {
			if(this.host != null) {
				this.host.onItemSelected(menuItem, this);
			}
			// The host is told first. Only then does a kind-3 row open the Menu held in its value.
			if(menuItem.kind == 3) {
				Game.instance.showMenu((Menu)menuItem.value);
			}
		}
	}
	
	/**
	 * Draws rows downward from topIndex, moving the painter by each row's height plus spacing.
	 * Fonts are set just before drawing: selectedFont for the focused row (or for every child of a
	 * kind-9 row) and defaultFont for the others. Flag 0x2 replaces both with this menu's font.
	 */
	public final void paint(final Painter painter) {
		painter.translate(this.originX, this.originY);
		int visibleCount = this.visibleCount;
		final int size = this.items.size();
		for(int index = this.topIndex; index < size; ++index) {
			final MenuItem menuItem;
			if((menuItem = (MenuItem)this.items.elementAt(index)).kind == 0 || menuItem.kind == 9) {
				// A kind-0 or kind-9 row that is not selectable is skipped without moving the
				// painter down, so it takes no space on screen.
				if(!menuItem.isSelectable()) {
					continue;
				}
				if(index == this.focusIndex) {
					if((this.flags & 0x2) != 0x0) {
						menuItem.font = (byte)this.font;
					}
					else if(menuItem.kind == 9) {
						final MenuItem[] array = (MenuItem[])menuItem.value;
						for(int i = 0; i < array.length; ++i) {
							final MenuItem menuItem2;
							(menuItem2 = array[i]).font = menuItem2.selectedFont;
						}
					}
					else {
						menuItem.font = menuItem.selectedFont;
					}
				}
				else if((this.flags & 0x2) != 0x0) {
					menuItem.font = (byte)this.font;
				}
				else if(menuItem.kind == 9) {
					final MenuItem[] array2 = (MenuItem[])menuItem.value;
					for(int j = 0; j < array2.length; ++j) {
						final MenuItem menuItem3;
						(menuItem3 = array2[j]).font = menuItem3.defaultFont;
					}
				}
				else {
					menuItem.font = menuItem.defaultFont;
				}
			}
			if((this.flags & 0x40000) != 0x0) {
				// skip items lying outside the clipped content area
				final int offset = -painter.graphics.getTranslateY() + 10 + 12;
				// Rows that are culled still move the painter by their height plus spacing, so the
				// rows below them keep their positions.
				if(offset > menuItem.getHeight() || offset < -Game.screenHeight) {
					painter.translate(0, menuItem.getHeight() + menuItem.spacing);
					continue;
				}
				// The clip is a screen band that starts 52 pixels below the top and is 100 pixels
				// shorter than the screen.
				painter.setClip(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY() + 40 + 12, Game.screenWidth, Game.screenHeight - 36 - 40 - 24);
			}
			else {
				painter.setClip(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY(), Game.screenWidth, Game.screenHeight);
			}
			// When a host is set, it draws each row instead of the row drawing itself.
			if(this.host != null) {
				this.host.paintItem(this, menuItem, this.alignment);
			}
			else {
				menuItem.paint(painter, this.alignment);
			}
			painter.translate(0, menuItem.getHeight() + menuItem.spacing);
			// Only the non-clipped mode stops after visibleCount rows. If visibleCount starts at 0
			// or -1, the count never reaches 0 and every remaining row is drawn.
			if((this.flags & 0x40000) == 0x0 && --visibleCount == 0) {
				break;
			}
		}
		// Undoes all translation and restores a full-screen clip before the corner labels are
		// drawn.
		painter.translate(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY());
		painter.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		if(this.iconsVisible && (this.leftIcon != -1 || this.rightIcon != -1)) {
			final int leftIconCenterX = -painter.graphics.getTranslateX();
			final int row = 0;
			final int rightEdge = painter.graphics.getTranslateX() + Game.screenWidth;
			if(this.leftIcon != -1) {
				final int frame;
				// A label with an icon frame is drawn from image slot 3 as one tile of a 7-column
				// strip. Otherwise the label is drawn as text from Game.texts.
				if((frame = Images.getIconFrame(this.leftIcon)) != -1) {
					if(Game.images[3] != null) {
						Images.drawTile(Game.images[3], leftIconCenterX, Game.screenHeight - Game.imageHeight(3), 7, 1, frame, row);
					}
				}
				else {
					Text.drawText(6, Game.texts[this.leftIcon], leftIconCenterX + 2, Game.screenHeight - 1, 36);
				}
			}
			if(this.rightIcon != -1) {
				final int frame2;
				if((frame2 = Images.getIconFrame(this.rightIcon)) != -1) {
					if(Game.images[3] != null) {
						Images.drawTile(Game.images[3], rightEdge - Game.imageWidth(3) / 7, Game.screenHeight - Game.imageHeight(3), 7, 1, frame2, row);
					}
				}
				else {
					Text.drawText(6, Game.texts[this.rightIcon], rightEdge - 2, Game.screenHeight - 1, 40);
				}
			}
		}
		// Flag 0x80000 forces the indicators to show down only, whatever the scroll position is.
		boolean canScrollDown = this.topIndex + this.visibleCount < this.items.size();
		boolean canScrollUp = this.topIndex > 0;
		if((this.flags & 0x80000) != 0x0) {
			canScrollUp = false;
			canScrollDown = true;
		}
		Game.instance.drawScrollIndicators(canScrollDown, canScrollUp, this.wrap, this.scrollbar, Game.screenWidth / 2, Game.screenHeight - 2);
	}
	
	// Splits text into lines that fit within maxWidth pixels in the given font.
	public static String[] wrapText(String text, int maxWidth, final int font) {
		// A width of zero or less means the full screen width.
		if(maxWidth <= 0) {
			maxWidth = Game.screenWidth;
		}
		// '|' is treated as a line break, the same as '\n'.
		text = text.replace('|', '\n');
		int lineWidth = 0;
		int lineCount = 0;
		String line = "";
		String result = "";
		while(text != null && text.length() > 0) {
			int length = text.length();
			// The word ends at the earliest break character and keeps that character. For example,
			// "to be" gives the word "to " and leaves "be".
			for(int i = 0; i < Menu.wordBreakChars.length; ++i) {
				final int index;
				if((index = text.indexOf(Menu.wordBreakChars[i])) < length && index != -1) {
					length = index;
				}
			}
			String word;
			if(length == text.length()) {
				word = text.substring(0, length);
				text = "";
			}
			else {
				word = text.substring(0, length + 1);
				text = text.substring(length + 1, text.length());
			}
			int wordWidth;
			// Words are measured with surrounding spaces trimmed, except one-character words, so a
			// lone " " still has width. A word that had spaces trimmed gets one space width added
			// back.
			if(word.length() <= 1) {
				wordWidth = Text.stringWidth(font, word);
			}
			else {
				wordWidth = Text.stringWidth(font, word.trim());
			}
			int spaceWidth = 0;
			if(word.trim().length() != word.length()) {
				spaceWidth = Text.charWidth(font, ' ');
			}
			// A word joins the current line only if the total stays strictly below maxWidth and
			// the line holds no newline yet. A line that ends in '\n' always pushes the next word
			// onto a new line.
			if(lineWidth + wordWidth + spaceWidth < maxWidth && line.indexOf(10) == -1) {
				line = new StringBuffer().append(line).append(word).toString();
				lineWidth += wordWidth + spaceWidth;
			}
			else {
				int charIndex = 0;
				if(wordWidth > maxWidth) {
					// the word alone is too wide: break it between characters
					while(charIndex < word.length()) {
						if(lineWidth + Text.charWidth(font, word.charAt(charIndex)) < maxWidth) {
							lineWidth += Text.charWidth(font, word.charAt(charIndex));
							++charIndex;
						}
						else {
							// Once the next character would overflow, the characters before the
							// last one that fit go onto the current line, but only when more than
							// one fit. The rest becomes the word.
							if(charIndex > 1) {
								line = new StringBuffer().append(line).append(word.substring(0, charIndex - 1)).toString();
								word = word.substring(charIndex - 1, word.length());
								wordWidth = Text.stringWidth(font, word.trim());
							}
							// If the remainder now fits, the current line is flushed to the
							// result, and the remainder starts a new line.
							if(wordWidth < maxWidth) {
								if(line.indexOf(10) == 0) {
									++lineCount;
								}
								result = new StringBuffer().append(result).append(line).toString();
								if(line.indexOf(10) == -1 || line.indexOf(10) == 0) {
									result = new StringBuffer().append(result).append('\n').toString();
								}
								line = word;
								lineWidth = wordWidth + spaceWidth;
								++lineCount;
								break;
							}
							// Otherwise the line is flushed, and splitting goes on from an empty
							// line with the width measured from zero.
							if(line.indexOf(10) == 0) {
								++lineCount;
							}
							result = new StringBuffer().append(result).append(line).toString();
							if(line.indexOf("\n") == -1 || line.indexOf(10) == 0) {
								result = new StringBuffer().append(result).append('\n').toString();
							}
							line = "";
							++lineCount;
							lineWidth = 0;
							charIndex = 0;
						}
					}
				}
				else {
					// A word that fits alone but not on this line closes the current line.
					// lineCount tracks the '\n' separators written to result, with adjustments for
					// words that begin with a newline.
					if(line.length() > 0) {
						result = new StringBuffer().append(result).append(line).toString();
						if(line.indexOf(10) == -1 && word.indexOf(10) != 0) {
							result = new StringBuffer().append(result).append('\n').toString();
							line = new StringBuffer().append(line).append('\n').toString();
						}
						if(word.indexOf(10) != 0 || (text.indexOf(10) == 0 && word.indexOf(10) == 0) || line.indexOf(10) != -1) {
							if(word.indexOf(10) != -1 && line.indexOf(10) == -1) {
								--lineCount;
							}
							++lineCount;
						}
					}
					line = word;
					lineWidth = wordWidth + spaceWidth;
				}
			}
			// When the text is used up, the pending line is appended without a trailing newline.
			if(text.length() == 0 && word.length() > 0) {
				result = new StringBuffer().append(result).append(line).toString();
			}
		}
		final String[] lines;
		// The result is split at each '\n' into lineCount + 1 slots, and each piece is trimmed.
		// For example, "ab\ncd" with lineCount 1 gives {"ab", "cd"}. If there are fewer pieces
		// than slots, the leftover slots stay null.
		final int count = (lines = new String[lineCount + 1]).length;
		int i = 0;
		int newline = 0;
		while(newline != -1 && i < count) {
			String piece;
			if((newline = result.indexOf("\n")) == -1) {
				piece = result.substring(0, result.length());
			}
			else {
				piece = result.substring(0, newline);
			}
			lines[i] = piece.trim();
			if(newline >= result.length() || newline == -1) {
				break;
			}
			result = result.substring(newline + 1, result.length());
			++i;
		}
		return lines;
	}
	
	/**
	 * The bits tested in the shown code are: 0x2 uses the menu font for every row; 0x20 lets focus
	 * reach the whole list; 0x100 stops wrap-around; 0x1000 and 0x4000 affect soft keys; 0x40000
	 * gives clipped free scrolling; and 0x80000 forces the scroll indicators.
	 */
	public int flags;
	private int leftIcon;
	private int rightIcon;
	public int alignment;
	public int width;
	public int extraFlags;
	public int font;
	public MenuItem softKeyLeft;
	public MenuItem softKeyRight;
	public int originX;
	public int originY;
	public int height;
	/**
	 * MenuItem rows in display order.
	 */
	Vector items;
	public boolean scrollbar;
	public boolean wrap;
	private boolean iconsVisible;
	/**
	 * When set, it receives selected rows and draws each row in place of MenuItem.paint.
	 */
	public Game host;
	public MenuItem focused;
	/**
	 * Index of the focused row, or -1 when there is none.
	 */
	public int focusIndex;
	private int topIndex;
	/**
	 * Number of rows that fit from topIndex, as last computed by updateWindow.
	 */
	private int visibleCount;
	private static char[] wordBreakChars = {'\n', ' ', ',', '?', '-', ':', ';', '/'};
	/**
	 * When positive, this replaces height in updateWindow.
	 */
	public int fixedHeight;
	private int spare;
	private boolean spareFlag;
}
