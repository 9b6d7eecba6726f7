package me.compath.kiddy.apps.model;

/**
 * One entry in the MyPocket export grid, with the flag the user toggles to pick it for export.
 */
public class MypocketEntry {

    private Entry entry;
    private boolean selected = false;

    public MypocketEntry(Entry entry) {
        this.entry = entry;
    }

    public Entry getEntry() {
        return entry;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
