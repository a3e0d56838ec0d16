/**
 * One menu row, where kind chooses how the row draws and measures itself and type chooses what
 * value holds. For type, value holds a Bitmap (2), a String (4), a nested MenuItem (1), a MenuItem
 * array (5), or an int array of text indices (6). Type 3 instead reads strings[intValue]. For
 * kind, 4 is an image, 6 a Spinner, 9 a row of children side by side, 10 a spacer of intValue
 * height, and 11 adds a 0/1 mark. Menu asks getHeight to lay rows out, and paint draws each row at
 * the painter's current origin, drawing an optional label line first.
 */
public final class MenuItem {
	/**
	 * Type 3: intValue is an index into strings, which starts out as Game.texts. labelIndex -1
	 * means the row has no label line.
	 */
	public MenuItem(int kind, int intValue) {
		this.strings = Game.texts;
		this.spacing = 0;
		this.selectable = true;
		this.padding = 0;
		this.indexFont = 3;
		this.kind = (byte)kind;
		this.intValue = intValue;
		this.type = 3;
		this.labelIndex = -1;
		this.initKind(kind);
	}
	
	public MenuItem(int kind, String value) {
		this.strings = Game.texts;
		this.spacing = 0;
		this.selectable = true;
		this.padding = 0;
		this.indexFont = 3;
		this.kind = (byte)kind;
		this.value = value;
		this.type = 4;
		this.labelIndex = -1;
		this.initKind(kind);
	}
	
	/**
	 * Type 2 with intValue 0, which makes kind-4 paint draw the whole image rather than one tile.
	 */
	public MenuItem(int kind, Bitmap value) {
		this.strings = Game.texts;
		this.spacing = 0;
		this.selectable = true;
		this.padding = 0;
		this.indexFont = 3;
		this.kind = (byte)kind;
		this.value = value;
		this.type = 2;
		this.intValue = 0;
		this.labelIndex = -1;
		this.initKind(kind);
	}
	
	/**
	 * The row is always kind 6, whatever kind is passed in.
	 */
	public MenuItem(int kind, Spinner value) {
		this.strings = Game.texts;
		this.spacing = 0;
		this.selectable = true;
		this.padding = 0;
		this.indexFont = 3;
		this.kind = 6;
		this.value = value;
		this.type = 2;
		this.intValue = 0;
		this.labelIndex = -1;
		this.initKind(6);
	}
	
	/**
	 * The row is always kind 4.
	 */
	public MenuItem(int kind, Bitmap value, int x, int y, int frame, int anchor) {
		this.strings = Game.texts;
		this.spacing = 0;
		this.selectable = true;
		this.padding = 0;
		this.indexFont = 3;
		this.kind = 4;
		this.value = value;
		this.type = 2;
		// packed frame layout: 4 columns, 1 row, the given column, row 0
		this.intValue = 2112 | frame << 3;
		this.labelIndex = -1;
		this.initKind(4);
	}
	
	/**
	 * The row is always kind 0 and type 6. index selects which entry of the array is shown.
	 */
	public MenuItem(int kind, int[] value) {
		this.strings = Game.texts;
		this.spacing = 0;
		this.selectable = true;
		this.padding = 0;
		this.indexFont = 3;
		this.kind = 0;
		this.value = value;
		this.type = 6;
		this.labelIndex = -1;
		this.initKind(0);
	}
	
	/**
	 * Case 0 falls through into case 3, so both kinds use font 0. Only kind 0 also clears spacing.
	 */
	private void initKind(int kind) {
		switch(kind) {
			case 0: {
				this.spacing = 0;
			}
			case 3: {
				this.font = 0;
				return;
			}
			case 6: {
				this.font = 3;
				return;
			}
			default: {
				this.font = 3;
				return;
			}
		}
	}
	
	public final void paint(Painter painter, int anchor) {
		int labelHeight = 0;
		if(this.labelIndex != -1) {
			final byte indexFont = this.indexFont;
			labelHeight = Text.lineHeight(indexFont);
			// A labelIndex past the end of strings is read from Game.texts, offset by the length
			// of strings.
			Text.drawText(indexFont, this.labelIndex >= this.strings.length ? Game.texts[this.labelIndex - this.strings.length] : this.strings[this.labelIndex], 0, this.spacing, anchor);
			painter.translate(0, labelHeight);
		}
		switch(this.kind) {
			case 3:
			case 11:
			case 0: {
				if(this.type == 4) {
					Text.drawText(this.font, (String)this.value, 0, this.spacing, anchor);
				}
				else if(this.type == 3) {
					Text.drawText(this.font, this.strings[this.intValue], 0, this.spacing, anchor);
				}
				else if(this.type == 1) {
					((MenuItem)this.value).paint(painter, anchor);
				}
				else if(this.type == 2) {
					painter.drawImage((Bitmap)this.value, 0, this.spacing, anchor);
				}
				else if(this.type == 5) {
					((MenuItem[])this.value)[this.index].paint(painter, anchor);
				}
				else if(this.type == 6) {
					Text.drawText(this.font, this.strings[((int[])this.value)[this.index]], 0, this.spacing, anchor);
				}
				if(this.kind == 11) {
					// Kind 11 also draws "1" when flags is 1, or "0" otherwise, at x 300.
					Text.drawText(this.font, (this.flags == 1) ? "1" : "0", 300, this.spacing, 0);
				}
				break;
			}
			case 1: {
				Text.drawText(this.font, (this.type == 4) ? ((String)this.value) : this.strings[this.intValue], 0, this.spacing, anchor);
				break;
			}
			case 9: {
				final MenuItem[] array = (MenuItem[])this.value;
				final int translateX = painter.graphics.getTranslateX();
				for(int i = 0; i < array.length; ++i) {
					final MenuItem obj = array[i];
					if((obj.flags & 0x1) != 0x0) {
						// A child with flag bit 1 is pushed right so that it ends at the current
						// menu's right edge.
						painter.translate(Game.currentMenu.width + Game.currentMenu.originX - painter.graphics.getTranslateX() - obj.getWidth(), 0);
					}
					obj.paint(painter, anchor);
					painter.translate(obj.getWidth(), 0);
				}
				// Restores the x translation from before the children were drawn.
				painter.translate(translateX - painter.graphics.getTranslateX(), 0);
				break;
			}
			case 4: {
				if(this.type == 2) {
					Bitmap bitmap = (Bitmap)this.value;
					if(this.intValue == 0) {
						painter.drawImage(bitmap, 0, this.spacing, anchor);
						break;
					}
					// Unpacks the 3-bit fields packed by the frame constructor, and centres one
					// tile on x 0.
					final byte columns = (byte)(this.intValue >> 9 & 0x7);
					final byte rows = (byte)(this.intValue >> 6 & 0x7);
					final byte column = (byte)(this.intValue >> 3 & 0x7);
					final byte row = (byte)(this.intValue & 0x7);
					Images.drawTile(bitmap, -(bitmap.image.getWidth() / columns >> 1), this.spacing, columns, rows, column, row);
				}
				break;
			}
			case 6: {
				final Spinner spinner = (Spinner)this.value;
				final int translateX2 = painter.graphics.getTranslateX();
				int translateY = painter.graphics.getTranslateY();
				// The spinner draws in absolute coordinates. Translation is removed, the old
				// offset is passed as its position, and y is raised by bound 1, then the
				// translation is restored.
				painter.translate(-translateX2, -translateY);
				int x = translateX2;
				int y = translateY + this.spacing;
				spinner.paint(x, y - spinner.getBound(1));
				painter.translate(translateX2, translateY);
				break;
			}
		}
		// Kind-0 rows of type 1 or 5 leave the pen below the label; every other row moves it back
		// up by the label height.
		if(this.kind != 0 || (this.type != 1 && this.type != 5)) {
			painter.translate(0, -labelHeight);
		}
	}
	
	public final boolean isSelectable() {
		return this.selectable && (this.kind == 3 || this.kind == 0 || this.kind == 9);
	}
	
	/**
	 * A label adds its line height plus 5. A non-selectable kind-3 row measures 0, and a type-2
	 * image ignores the label.
	 */
	public final int getHeight() {
		final int labelHeight = (this.labelIndex != -1) ? (Text.lineHeight(this.indexFont) + 5) : 0;
		switch(this.kind) {
			case 3:
			case 0:
			case 1: {
				if(this.kind != 3 || this.isSelectable()) {
					if(this.type == 1) {
						return labelHeight + ((MenuItem)this.value).getHeight();
					}
					if(this.type == 5) {
						return labelHeight + ((MenuItem[])this.value)[this.index].getHeight();
					}
					if(this.type == 2) {
						return ((Bitmap)this.value).image.getHeight() + 2;
					}
					return labelHeight + Text.lineHeight(this.font);
				}
				else {
					return 0;
				}
			}
			case 4: {
				if(this.type == 2) {
					return ((Bitmap)this.value).image.getHeight() + 2;
				}
			}
			// falls through
			case 6: {
				final Spinner spinner = (Spinner)this.value;
				return labelHeight + (-spinner.getBound(1) + spinner.getBound(3));
			}
			case 9: {
				final MenuItem[] array = (MenuItem[])this.value;
				int tallest = 0;
				for(int i = 0; i < array.length; ++i) {
					final int height;
					if((height = array[i].getHeight()) > tallest) {
						tallest = height;
					}
				}
				return labelHeight + tallest;
			}
			case 10: {
				// Kind 10 is a spacer whose height is intValue.
				return this.intValue;
			}
		}
		return labelHeight;
	}
	
	/**
	 * Kind 9 sums its children's widths. Type 6 takes the wider of the label and the current
	 * option, both measured in font 1, with index bounds checked. A label line can widen any row.
	 */
	public final int getWidth() {
		int max = 0;
		switch(this.kind) {
			case 3:
			case 0:
			case 1: {
				if(this.type == 4) {
					max = Text.stringWidth(this.font, (String)this.value);
				}
				else if(this.type == 1) {
					max = ((MenuItem)this.value).getWidth();
				}
				else if(this.type == 5) {
					max = ((MenuItem[])this.value)[this.index].getWidth();
				}
				else if(this.type == 3) {
					max = Text.stringWidth(this.font, this.strings[this.intValue]);
				}
				else if(this.type == 2) {
					max = ((Bitmap)this.value).image.getWidth();
				}
				else if(this.type == 6 && this.strings != null && this.value != null && this.strings.length > this.labelIndex) {
					final int[] array = (int[])this.value;
					final int labelWidth = this.labelIndex < 0 ? 0 : Text.stringWidth(1, this.strings[this.labelIndex]);
					int optionWidth = 0;
					if(array.length > this.index && this.strings.length > array[this.index]) {
						optionWidth = Text.stringWidth(1, this.strings[array[this.index]]);
					}
					max = Math.max(labelWidth, optionWidth);
				}
				break;
			}
			case 4: {
				if(this.type == 2) {
					max = 0 + ((Bitmap)this.value).image.getWidth();
					break;
				}
				break;
			}
			case 9: {
				final MenuItem[] array2 = (MenuItem[])this.value;
				int i = 0;
				int n = 0;
				while(i < array2.length) {
					n += array2[i].getWidth();
					++i;
				}
				max = n;
				break;
			}
		}
		if(this.labelIndex != -1) {
			max = Math.max(max, Text.stringWidth(this.indexFont, (this.labelIndex >= this.strings.length) ? Game.texts[this.labelIndex - this.strings.length] : this.strings[this.labelIndex]));
		}
		return max;
	}
	
	final byte kind;
	int intValue;
	Object value;
	byte type;
	/**
	 * For option rows this is the current choice. Menu.addItem also overwrites it with the row's
	 * position in the list.
	 */
	short index;
	String[] strings;
	public short spacing;
	byte font;
	byte defaultFont;
	byte selectedFont;
	/**
	 * Text index of an optional label drawn above the row in indexFont; -1 means there is none.
	 */
	short labelIndex;
	byte indexFont;
	private short padding;
	private boolean selectable;
	byte flags;
	byte style;
}
