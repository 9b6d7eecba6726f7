/*
 * Collects MypocketEntry items into one group, with an optional title flag that starts off. canAdd
 * reports room while there are fewer than three; addEntry does not check this itself, so callers
 * consult canAdd first.
 */
package me.compath.kiddy.apps.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MypocketEntries {

    private List<MypocketEntry> entries = null;

    private boolean showTitle = false;

    public MypocketEntries() {
        this.entries = new ArrayList<>();
    }
    
    public void addEntry(MypocketEntry entry) {
        this.entries.add(entry);
    }
    
    /**
     * Positions at or past the end give null; a negative position reaches List.get and throws.
     */
    public MypocketEntry getEntry(int position) {
        if (position < this.entries.size()) {
            return this.entries.get(position);
        }
        return null;
    }

    public List<MypocketEntry> getEntries() {
        return entries;
    }

    /**
     * Uses the first entry's date for the whole group; null when empty.
     */
    public Calendar getTakenAt() {
        return (this.entries.size() > 0) ? this.entries.get(0).getEntry().getTakenAt() : null;
    }

    public boolean canAdd() {
        return (this.entries.size() < 3) ? true : false;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

}
