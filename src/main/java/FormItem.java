import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * One form element. For a list field (type 115), entries are stored in pages of 50 across labels,
 * values and selected, which are indexed together as [i / 50][i % 50].
 */
public final class FormItem {

	/** название ключа */
	public String key;
	/** тип элемента формы */
	public int type;
	/** метка/значение элемента или текст ссылки */
	public String text;
	/** сокращенный текст */
	public String truncatedText;
	/** адрес ссылки, перехода, файла и т.д. */
	public String action;
	/** изображение элемента */
	public Image image;
	public int currentPage;
	/** общее число параметров (для списка) */
	public int itemCount;
	/** суммарный размер меток в байтах (для списка) */
	public int totalLength;

	/** массив с метками параметров (для списка) */
	public String[][] labels = null;
	/** массив со значениями параметров (для списка) */
	public String[][] values = null;
	/** состояние параметров: выбран или нет (для списка) */
	public boolean[][] selected = null;
	public int entryCount;
	public boolean checked;
	public boolean multiSelect;
	public boolean active;
	/** используемый шрифт */
	public static Font font;
	/** к элементу применен фокус */
	public boolean focused;
	/** положение данного элемента на форме */
	public int position;
	/** выбранный элемент */
	public int selectedIndex = -1;
	/** оптимальная ширина */
	public int preferredWidth;
	/** максимальная ширина */
	private int maxWidth;
	/** оптимальная высота */
	public int preferredHeight;
	/** номер формы элемента на странице */
	public int formIndex;
	public OptionList optionList;
	public int widthInChars = 13;
	/** текст подсказки */
	private String placeholder;
	public String submitText;
	/** смещение от верхнего края (для checkbox) */
	public int verticalOffset;
	/** подсвечивается ли данный элемент */
	public boolean highlighted;
	
	public static Image[] icons;
	/** поле только для чтения */
	public boolean readOnly;
	/** ограничения ввода TextField */
	public int constraints;
	/** форма отправляется при изменении */
	public boolean submitsOnChange;


	public FormItem(int _type, String _key, String _text, String _action,
			String imageKey, int _position, int _maxWidth, int _formIndex) {

		type = _type;
		key = _key;
		text = _text;
		action = _action;
		position = _position;
		maxWidth = _maxWidth;
		formIndex = _formIndex;

		if (imageKey != null) {
			// загружаем изображение по ключу
			image = Main.loadImage(imageKey);
		}
		
		if (action != null) {
			if (action.equals("goto:///")) {
				image = ImageCache.getImage(action, null);
				placeholder = "www.";
				
			} else if (action.startsWith("search:///") && _type == 120) {
				// к строке поиска прикрепляем иконку и утанавливаем размер
				// по ее высоте
				int searchKey;
				// A result of -1 sets a generic placeholder and submit text and returns early, so
				// maxWidth is not reduced. A result of -2 only highlights the field, with no text
				// or icon.
				if ((searchKey = Main.findSearchEngine(action)) == -1) {
					placeholder = Main.getString(97);
					submitText = Main.getString(51);
					return;
				}
				if (searchKey == -2) {
					highlighted = true;
				} else {
					submitText = placeholder = (String) Main.entryField(searchKey, 1);
					byte[] iconData;
					if ((iconData = (byte[]) Main.entryField(searchKey, 2)) != null) {
						image = ImageCache.getImage("setsrh:///" + searchKey, iconData);
					}
				}
				// Leaves room beside the search field for a square button as tall as the field.
				// This must run after image is set, because getHeight() uses the icon height.
				maxWidth -= getHeight() + 1;

			} else if (action.equals(Main.actionString(101)) && key.equals("t")) {
				// иконка из встроенных данных
				if (ImageCache.menuIcon != null && ImageCache.menuIcon.length > 0) {
					image = Image.createImage(ImageCache.menuIcon, 0, ImageCache.menuIcon.length);
				}
			}
		}
	}
	
	public FormItem(int _type, String _key, String _text, String _action,
			boolean _checked, int _position, int _maxWidth) {
		this(_type, _key, _text, _action, null, _position, _maxWidth, 0);
		checked = _checked;
	}

	/** конструктор для спискового поля */
	public FormItem(int _type, String _key, String _text, String _action,
			int _position, int _maxWidth, boolean _multiSelect, int _itemCount) {
		this(_type, _key, _text, _action, null, _position, _maxWidth, 0);
		multiSelect = _multiSelect;
		itemCount = _itemCount;

		// Example: 120 items give 2 full pages plus a last page of 20. Exactly 100 items give 2
		// pages and no empty trailing page. 0 items give no pages.
		int pageCount = _itemCount / 50;
		int remainder = _itemCount % 50;

		// для списков с большим числом элементов формам можно создать
		// отдельные массивы, из которых будут формироваться страницы
		labels = new String[pageCount + (remainder > 0 ? 1 : 0)][];
		values = new String[pageCount + (remainder > 0 ? 1 : 0)][];
		selected = new boolean[pageCount + (remainder > 0 ? 1 : 0)][];

		for (int i = 0; i < pageCount + (remainder > 0 ? 1 : 0); i++) {

			// Only the extra last page has i == pageCount, and it holds just the remainder.
			labels[i] = new String[i == pageCount ? remainder : 50];
			values[i] = new String[i == pageCount ? remainder : 50];
			selected[i] = new boolean[i == pageCount ? remainder : 50];
		}
	}

	/** заголовок окна ввода: название поисковика или имя поля */
	public final String label() {
		return submitText != null ? submitText : key;
	}

	public final String getSubmitText() {
		if (submitText != null) {
		    return submitText;
		}
		return Main.getString(44);
	}
	
	/**
	 * Возвращает изображение в зависимости от режима и состояния checkbox и radio
	 */
	private Image getIcon() {
		// Icon images are used only when Main.drawnControls is off. Otherwise null makes callers
		// draw the control themselves.
		if (type == 99 && !Main.drawnControls) {
		    if (!checked) {
		        return icons[0];
		    }
		    return icons[1];
		} else if (type == 114 && !Main.drawnControls) {
		    if (!checked) {
		        return icons[2];
		    }
		    return icons[3];
		}
		return null;
	}

	public final int getHeight() {

		if (type == 104) {
			return 0;
		} else if (type == 105) {
			// заданная высота
			return preferredHeight;
		} else {
			if (type == 99 || type == 114) {
				Image icon;
				// высота checkbox и radio - высота картинки + 2 px отступ
				if ((icon = getIcon()) != null) {
					return (short) (icon.getHeight() + 2);
				}
				return Main.lineHeightFor(font, false);
			}
		}

		int height = Main.lineHeightFor(font, false);
		if (type == 120 && image != null) {
		    height = (short) Math.max(image.getHeight(), height);
		}
		if (type == 37) {
			// минимальная высота 12 px
			height = (short) Math.max(12, height);
		}
		// Adds 8 px of padding, so a type 37 button is always at least 20 px tall.
		return (short) (height + 8);
	}

	public final int getWidth(boolean _forFrame) {

		if (type == 104) {
			return 0;
		} else if (type == 105) {
			// заданная ширина
			return preferredWidth;
		} else if (type == 37) {
			// ширина кнопки равна ее высоте
			return getHeight();
		} else if (type == 120 || type == 112 || type == 97) {
			// поля ввода занимают максимальную ширину
			return maxWidth;
		} else {
			if (type == 99 || type == 114) {
				// радио-кнопка или чекбокс в форме
				Image icon;
				if ((icon = getIcon()) != null) {
					// маленькое изображение
					return icon.getWidth() + (_forFrame ? 1 : 5);
				}
				return Main.lineHeightFor(font, false);
			}
		}

		// A list is sized by the width of "x". Example: widthInChars 13, "x" 6 px wide, height 20
		// gives 78 + 20 + 9 = 107, capped by maxWidth.
		int width = Main.stringWidth(font, (type == 115 ? "x" : text), false);

		if (type == 115) {
			// ширина списка: widthInChars символов плюс квадратная кнопка со стрелкой
			width = widthInChars * width + getHeight();
		}

		width += 9;
		return Math.min(width, maxWidth);
	}

	public final void paint(javax.microedition.lcdui.Graphics graphics, int startX,
			int startY, int rowHeight) {

		if (type == 104 || type == 105) {
			return;
		}

		// прямоугольник поля формы
		int width = getWidth(false) - 1;
		int height = getHeight() - 1;

		// The frame is inset by 1 px on each side, so it is drawn 3 px smaller than
		// getWidth/getHeight.
		startX++;
		startY++;
		width -= 2;
		height -= 2;

		int col1 = 0x00f8f8f8;
		int col2 = 0;
		int col3 = 0x00cccccc;
		int col4 = 0x00222222;

		if (type == 98 || type == 117 || type == 101) {
			col1 = 0x00ffffff;
		}

		if (type == 115 || type == 37) {
			col2 = 0x00555555;
		}

		if (type == 99) {
			// Centres the checkbox vertically in the row. The offset is kept for later use.
			verticalOffset = (rowHeight - getHeight()) >> 1;
			int vOffset = startY + verticalOffset;
			Image icon;
			if ((icon = getIcon()) != null) {
				// заливаем фон под картинкой
				graphics.setColor(col1);
				graphics.fillRect(startX, vOffset, width, height);
				// Anchor 20 is Graphics.TOP | LEFT.
				graphics.drawImage(icon, startX, vOffset, 20);
			} else {
				drawField(graphics, col1, startX, vOffset, width, height, image);
				if (checked) {
					startX += 2;
					vOffset += 2;
					width -= 4;
					height -= 4;
					graphics.setColor(col4);
					graphics.drawLine(startX, vOffset, startX + width, vOffset + height);
					graphics.drawLine(startX + width, vOffset, startX, vOffset + height);
				}
			}
			return;
		} else if (type == 114) {

			Image icon;
			if ((icon = getIcon()) != null) {
				graphics.drawImage(icon, startX, startY, 20);
				return;
			}

			// расчитываем расстояние от точки рисования до прямоугольника рамки
			int delta = (width - 8) >> 1;
			graphics.setColor(col1);
			graphics.fillArc(startX + delta, startY + delta, 8, 8, 0, 360);
			graphics.setColor(col2);
			graphics.drawArc(startX + delta, startY + delta, 8, 8, 0, 360);

			if (checked) {
				graphics.setColor(col4);
				graphics.fillArc(startX + delta + 1, startY + delta + 1, 6, 6, 0, 360);
			}
			return;
		}

		String outText = text;
		// An empty value shows the placeholder in grey. A real value is drawn in black.
		if (placeholder != null) {
			if (outText == null || outText.length() == 0) {
				// установлена подсказка
				outText = placeholder;
				col4 = 0x00888888;
			} else {
				col4 = 0;
			}
		}

		// A password field is masked with one asterisk per character, so text must not be null for
		// type 112.
		if (type == 112) {
			outText = "";
			for (int j = 0; j < text.length(); j++) {
				outText += "*";
			}
		}

		// зона ограниченного цвета и с границей
		if (type == 120 || type == 112 || type == 97 || type == 115
				|| type == 37) {

			if (type != 37) {
				drawField(graphics, highlighted ? col3 : col1, startX, startY,
						width, height, image);
			}

			if (type == 115 || type == 37) {
				// стрелка для списка
				if (type == 37) {
					Main.drawFrame(graphics, startX + width - height,
							startY, height + 1, height);
				} else {
					Main.drawFrame(graphics, startX + width - height + 1, startY, height, height);
				}
				graphics.setColor(0x00000000);
				int halfHeight = height >> 1;
				int arrowX = startX + width - halfHeight - 3;
				int arrowY = startY + halfHeight - 1;
				// Four rows of 7, 5, 3 and 1 px, each shifted one pixel right and down, form a
				// downward arrow.
				for (int i = 6; i >= 0; i -= 2) {
					graphics.drawLine(arrowX, arrowY, arrowX + i, arrowY);
					arrowX++;
					arrowY++;
				}
				// Text must not run under the button.
				width -= height;
			}

			// учитываем отступы между границей и бордюром
			startX += 3;
			startY += 3;
			width -= 3 + 3;
			height -= 3 + 3;
		}

		// зона неограниченного цвета и без границы
		if (type == 98 || type == 117 || type == 101) {
			Main.drawFrame(graphics, startX, startY, width + 1, height);
			startX += 3;
			startY += 3;
			width -= 3 + 3;
			height -= 3 + 3;
		}

		graphics.setColor(col4);

		// The clip is saved here and restored at the end. clipRect only intersects, so text cannot
		// spill outside the field.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		// устанавливаем размер области вывода текста
		graphics.clipRect(startX, startY, width + 1, height + 1);

		if (type == 115 && selected != null && labels != null) {

			boolean isSelected = false;
			for (int i = 0; i < itemCount; i++) {

				// если в спиковом поле выбрано только одно значение, то показываем его;
				// если несколько, то ставим "..."
				if (selected[i / 50][i % 50]) {
					if (labels[i / 50][i % 50] != null) {
						if (isSelected) {
							outText = "...";
							break;
						}

						isSelected = true;
						outText = labels[i / 50][i % 50];
					}
				}
			}
		}

		if (outText != null) {

			// Truncated once and cached. Later changes to text, selection or width are not
			// reflected until truncatedText is set back to null.
			if (truncatedText == null) {
				truncatedText = Main.truncate(font, outText, width, false);
			}
			Main.drawString(graphics, font, truncatedText,
					(image != null ? startX + image.getWidth() + 3 : startX),
					startY, 20, col1, false);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawField(javax.microedition.lcdui.Graphics graphics,
			int color, int startX, int startY, int width, int height, Image image) {

		graphics.setColor(color);
		graphics.fillRect(startX, startY, width, height);
		graphics.setColor(0x005c5c5c);
		if (image != null) {
			// Anchor 6 is Graphics.VCENTER | LEFT, so the icon is centred on the field height.
			graphics.drawImage(image, startX + 3, startY + (height >> 1) + 1, 6);
		}
		graphics.drawRect(startX, startY, width, height);
		graphics.setColor(0x00d0d0d0);
		graphics.drawLine(startX + 1, startY + 1, startX + width - 1, startY + 1);
		graphics.drawLine(startX + 1, startY + 2, startX + 1, startY + height - 1);
	}

	/**
	 * Выбирается один из параметров списка формы
	 */
	public final void selectOption(int _index) {

		// The index is checked against the current page only. Every page is then replaced with a
		// new all-false array, so at most one entry stays selected across the whole list.
		if (type == 115 && selected != null && _index >= 0 && _index < selected[currentPage].length) {

			for (int i = 0; i < selected.length; i++) {
				// все параметры всех страниц помечаются невыбранными
				selected[i] = new boolean[selected[i].length];
			}

			// для пустых параметров параметр selected не меняется
			if (values[currentPage][_index] != null) {
				selected[currentPage][_index] = true;
			}
		}
	}

	/**
	 * Выбранные параметры списка для текущей страницы помечаются в массиве
	 */
	public final void setSelected(boolean[] _selectedOption) {

		if (type == 115 && selected != null && _selectedOption.length <= entryCount
				&& values.length > currentPage && _selectedOption.length <= selected[currentPage].length) {

			// пустые параметры с чекбоксом должны быть помечены невыбранными
			for (int i = 0; i < _selectedOption.length; i++) {
				if (_selectedOption[i]) {
					if (values[currentPage][i] == null) {
						_selectedOption[i] = false;
					}
				}
			}
			// The caller's array is stored as is, after being changed in place to drop entries
			// with null values.
			selected[currentPage] = _selectedOption;
		}
	}

	public final String toQueryString() {

		if (type == 115) {
			// строка из выбранных параметров списка
			String selOpts = "";
			boolean isFirst = true;
			// Each selected entry adds its own key=value pair, so the key repeats. Slots never
			// filled keep selected false and are skipped.
			for (int i = 0; i < itemCount; i++) {

				String value = values[i / 50][i % 50];
				if (selected[i / 50][i % 50]) {

					if (!isFirst) {
						selOpts += "&";
					}
					isFirst = false;
					selOpts += (Main.transformUrl(key, true, true) + "=" + Main.transformUrl(value, true, true));
				}
			}
			return selOpts;
		} else if (key != null && text != null && type != 111) {
			// кодированная пара КЛЮЧ=ЗНАЧЕНИЕ
			return Main.transformUrl(key, true, true) + "=" + Main.transformUrl(text, true, true);
		}

		return "";
	}

	/**
	 * Заполняются массивы в объекте FormItem для списка (type 115)
	 */
	public final void addItem(String _name, String _value, boolean _selected) {

		// Null input is ignored and does not use up a slot.
		if (_name == null || _value == null) {
			return;
		}

		if (type == 115 && labels != null && values != null
				&& selected != null && entryCount < itemCount) {

			// Example: entryCount 57 goes to page 1, slot 7.
			int pageNum = entryCount / 50;
			int itemNum = entryCount % 50;

			labels[pageNum][itemNum] = _name;
			values[pageNum][itemNum] = _value;
			selected[pageNum][itemNum] = _selected;

			// In a single-choice list, the page shown first is the page of the last selected entry
			// added.
			if (!multiSelect && _selected) {
				// задается страница с выбранным параметром
				currentPage = pageNum;
			}

			// Counts two bytes per character.
			totalLength += _name.length() << 1;
			entryCount++;
			widthInChars = 13;
		}
	}

	public final void show(BrowserCanvas _canvas, int _keyCode) {

		if (Main.fullScreen) {
			_canvas.setFullScreenMode(false);
		}

		// The list is built once and reused. Later calls only show it again.
		if (optionList == null) {

			if (type == 115 && multiSelect) {
				// множественный выбор параметров списка
				optionList = new OptionList(Main.getString(45), List.MULTIPLE, this);
				optionList.addCommand(BrowserCanvas.selectCommand);

			} else {
				if (Main.uiMode == 1) {
					// список с одиночным выбором
					optionList = new OptionList(Main.getString(45), List.EXCLUSIVE, this);
				} else {
					// обычное меню списка
					optionList = new OptionList(Main.getString(45), List.IMPLICIT, this);
				}

				if (Main.uiMode == 3) {
					// команда выбора становится командой по умолчанию
					optionList.setSelectCommand(BrowserCanvas.selectCommand);
				} else {
					optionList.addCommand(BrowserCanvas.selectCommand);
				}
			}

			optionList.addCommand(BrowserCanvas.backCommand);
			// "More" is offered only when there is more than one page.
			if (itemCount > 50) {
				optionList.addCommand(BrowserCanvas.moreCommand);
			}

			// формируем список значений
			optionList.refresh();

			optionList.setCommandListener(_canvas);
		}

		_canvas.listShortcut = Main.quickList && _keyCode == Canvas.FIRE;

		_canvas.currentList = optionList;
		_canvas.pendingRepaint = false;

		_canvas.display.setCurrent(_canvas);
		// Action 14 starts after 10 ms and repeats every 50 ms.
		_canvas.timer.schedule(new ActionTask(_canvas, 14), 10, 50);
	}
}
