package ui.widget;

/**
 * Receives the sending widget and the index of the selected item.
 */
public interface SelectionListener
{

    /**
     * Called when item is selected.
     *
     * @param tgl this
     * @param ofs item index
     */
    void onSelect(Widget tgl, int ofs);
}
