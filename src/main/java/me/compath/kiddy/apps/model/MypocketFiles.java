/*
 * Groups MypocketFile items under the first file's shot date, with the title shown by default;
 * canAdd allows a fourth file to be refused by callers, since addFile itself adds without limit.
 */
package me.compath.kiddy.apps.model;

import java.util.ArrayList;
import java.util.List;

public class MypocketFiles {

    private List<MypocketFile> files = null;

    private boolean showTitle = true;

    public MypocketFiles() {
        this.files = new ArrayList<>();
    }
    
    public void addFile(MypocketFile file) {
        this.files.add(file);
    }
    
    /**
     * Positions at or past the end give null.
     */
    public MypocketFile getFile(int position) {
        if (position < this.files.size()) {
            return this.files.get(position);
        }
        return null;
    }
    
    /**
     * "" when empty.
     */
    public String getShotDate() {
        return (this.files.size() > 0) ? this.files.get(0).getShotDate() : "";
    }
    
    public boolean canAdd() {
        return (this.files.size() < 3) ? true : false;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

}
