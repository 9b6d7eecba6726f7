/*
 * Common EventBus payload: the kind of operation, whether it succeeded, and an optional message,
 * which subclasses extend with the affected model.
 */
package me.compath.kiddy.apps.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BaseEvent {
    private final EventType type;
    private final boolean success;
    private String message;

    public enum EventType {
        LOADED,
        CREATED,
        UPDATED,
        DELETED,
        SIGNUP,
        LOGGEDIN,
        KICKOUTED,
        CHANGED;
    }
}
