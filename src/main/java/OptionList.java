import javax.microedition.lcdui.List;

public final class OptionList extends List {

	public FormItem formItem;


	public OptionList(String _title, int _listType, FormItem _formItem) {

		super(_title, _listType);
		formItem = _formItem;
	}

	/**
	 * Заполняем список значениями текущей страницы спискового поля
	 */
	public final void refresh() {

		if (formItem == null || formItem.labels == null
				|| formItem.selected == null
				|| formItem.selected.length <= formItem.currentPage) {
			return;
		}

		// очищаем список
		for (int i = size() - 1; i >= 0; i--) {
			delete(i);
		}

		int length = formItem.selected[formItem.currentPage].length;
		for (int i = 0; i < length; i++) {
			String val = formItem.labels[formItem.currentPage][i];
			if (val != null) {
				// список значений поля
				int num = append(val, null);
				// Single-choice lists mark only the selected entry. Multi-choice lists set every
				// checkbox explicitly.
				if (formItem.multiSelect || formItem.selected[formItem.currentPage][i]) {
					// для чекбоксов помечаем выбранные чекбоксы
					setSelectedIndex(num, formItem.selected[formItem.currentPage][i]);
				}
			}
		}
		
		// Single-choice lists get an extra last item for the next page. Multi-choice lists use the
		// "more" command instead.
		if (!formItem.multiSelect && formItem.itemCount > 50) {
			
			// дополнительный пункт для списков более чем из 50 элементов
			append(Main.getString(98) + "...", null);
		}
	}
}
