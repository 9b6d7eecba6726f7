/*
 * Loads the news list through NewsCommand and posts the result as an Event on the default
 * EventBus. Success carries a copy of the list, and failure carries the response's meta detail as
 * its message. The single instance is created when the class is initialized and keeps no results,
 * so each load call ends in exactly one posted event.
 */
package me.compath.kiddy.apps.model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.NewsCommand;

/**
 * 「お知らせ一覧」
 *
 */
public class NewsList {
    @SuppressWarnings("unused")
    private static final String TAG = NewsList.class.getCanonicalName();

    /**
     * Created eagerly, so the constructor's reads of the application and the command happen at
     * class initialization.
     */
    private static NewsList sInstance = new NewsList();

    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Event extends BaseEvent {
        private NewsList source;

        private ArrayList<News> newsList;

        public Event(EventType type, boolean success) {
            super(type, success, null);
        }
    }

    private KiddyApplication application;
    private NewsCommand command;

    public static NewsList getInstance() {
        return sInstance;
    }

    private NewsList() {
        this.application = KiddyApplication.getApp();
        this.command = NewsCommand.getInstance();
    }

    public void load() {
        this.command.get(new NewsCommand.NewsCallback() {
            @Override
            public void success(List<News> response) {
                Event event = new Event(BaseEvent.EventType.LOADED, true);
                event.setSource(NewsList.this);
                // Copied into an ArrayList because the event field has that type, and subscribers
                // get a list separate from the command's.
                event.setNewsList(new ArrayList<>(response));
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.LOADED, false);
                event.setSource(NewsList.this);
                // newsList stays null on failure.
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }
}
