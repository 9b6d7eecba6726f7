/*
 * Holds the current notice and carries it between Android components as a Parcelable. loadCurrent
 * asks NoticeCommand for it and turns either callback into a Notice.Event posted on the default
 * EventBus, so screens learn the outcome by subscribing instead of from a return value. After
 * construction the fields are only read through the getters.
 */
package me.compath.kiddy.apps.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.greenrobot.event.EventBus;

import lombok.Data;
import lombok.EqualsAndHashCode;

import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.NoticeCommand;

/**
 * The current notice (GET /notices/current). Field names are the JSON keys; an empty reply leaves
 * every field null or false. loadCurrent() reports only through the event bus.
 */
public class Notice implements Parcelable {

    private Long id;
    private String title;
    private String body;
    private String url;
    private boolean important;
    private boolean update;

    public Notice() {
    }

    /**
     * The read order must match writeToParcel.
     */
    private Notice(Parcel in) {
        // id is a boxed Long that may be null, so it goes through writeSerializable; writeLong
        // could not carry a null.
        id = (Long) in.readSerializable();
        title = in.readString();
        body = in.readString();
        url = in.readString();
        // Booleans are stored as the ints 1 or 0, and any non-zero value reads back as true.
        important = in.readInt() != 0;
        update = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(url);
        dest.writeInt(important ? 1 : 0);
        dest.writeInt(update ? 1 : 0);
    }

    public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel in) {
            return new Notice(in);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };

    /**
     * Asynchronous: subscribers receive an Event of type LOADED, successful with the notice as
     * source or failed with the server's detail message.
     */
    public static void loadCurrent() {
        NoticeCommand.getInstance().current(new NoticeCommand.NoticeCallback() {
            @Override
            public void success(Notice notice) {
                // The Event constructor leaves the notice unset, so it is attached with setSource
                // before posting.
                Event event = new Event(BaseEvent.EventType.LOADED, true);
                event.setSource(notice);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.LOADED, false);
                // The failure message is the detail field of the response's meta, taken as it
                // stands.
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getUrl() {
        return url;
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isUpdate() {
        return update;
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Event extends BaseEvent {
        private Notice source;

        public Event(EventType type, boolean success) {
            super(type, success, null);
        }
    }
}
