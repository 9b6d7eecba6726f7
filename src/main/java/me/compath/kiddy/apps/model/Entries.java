/*
 * Holds the family id for entry-related work, together with shared application and EntriesCommand
 * references that subclasses can reach through protected fields.
 */
package me.compath.kiddy.apps.model;

import lombok.Getter;
import lombok.Setter;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.EntriesCommand;

public class Entries {
    private static final String TAG = Entries.class.getCanonicalName();
    protected KiddyApplication application = KiddyApplication.getApp();
    protected EntriesCommand command = EntriesCommand.getInstance();
    @Getter
    @Setter
    protected long familyId;
}
