/*
 * Describes one message posted in a family and can be sent between Android components as a
 * Parcelable. The create and delete calls go through the shared messages command and finish
 * asynchronously. Their outcome is posted as an Event with type CREATED or DELETED and a success
 * flag, carrying either the message or the error detail from the response.
 */
package me.compath.kiddy.apps.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import lombok.Data;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.Command;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FamilyMessagesCommand;

public class FamilyMessage implements Parcelable {

    private static final KiddyApplication application = KiddyApplication.getApp();
    private static final FamilyMessagesCommand command = FamilyMessagesCommand.getInstance();

    private long id;
    private long user_id;
    private long family_id;
    private String content;
    private Calendar created_at;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(user_id);
        dest.writeLong(family_id);
        dest.writeString(content);
        dest.writeSerializable(created_at);
    }

    /**
     * Android uses this to rebuild messages from a Parcel, through the private constructor.
     */
    public static final Parcelable.Creator<FamilyMessage> CREATOR = new Parcelable.Creator<FamilyMessage>() {
        @Override
        public FamilyMessage createFromParcel(Parcel in) {
            return new FamilyMessage(in);
        }

        @Override
        public FamilyMessage[] newArray(int size) {
            return new FamilyMessage[size];
        }
    };

    private FamilyMessage(Parcel in) {
        id = in.readLong();
        user_id = in.readLong();
        family_id = in.readLong();
        content = in.readString();
        created_at = (Calendar) in.readSerializable();
    }

    /**
     * Empty constructor for building a message in code before calling create.
     */
    public FamilyMessage() {}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return user_id;
    }

    public void setUserId(long user_id) {
        this.user_id = user_id;
    }

    public long getFamilyId() {
        return family_id;
    }

    public void setFamilyId(long family_id) {
        this.family_id = family_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Calendar getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Calendar createdAt) {
        created_at = createdAt;
    }

    /**
     * On success the event carries the message returned by the server, not this instance, so
     * fields assigned by the server such as id come from that response. On error only the detail
     * text from the response meta is passed on.
     */
    public void create() {
        command.create(this, new FamilyMessagesCommand.FamilyMessageCallback() {
            @Override
            public void success(FamilyMessage response) {
                Event postEvent = new Event(Event.EventType.CREATED, true);
                postEvent.setFamilyMessage(response);
                EventBus.getDefault().post(postEvent);
            }

            @Override
            public void error(CommandResponse response) {
                Event postEvent = new Event(Event.EventType.CREATED, false);
                postEvent.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(postEvent);
            }
        });
    }

    /**
     * On success the event carries this same instance, because the delete response holds no
     * message to return.
     */
    public void delete() {
        command.delete(this, new Command.CommandCallback() {
            @Override
            public void success(CommandResponse response) {
                Event postEvent = new Event(Event.EventType.DELETED, true);
                postEvent.setFamilyMessage(FamilyMessage.this);
                EventBus.getDefault().post(postEvent);
            }

            @Override
            public void error(CommandResponse response) {
                Event postEvent = new Event(Event.EventType.DELETED, false);
                postEvent.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(postEvent);
            }
        });
    }

    /**
     * Subscribers read getFamilyMessage on success and the message text on failure; Lombok
     * generates the accessors.
     */
    @Data
    public static class Event extends BaseEvent {
        private FamilyMessage familyMessage;

        public Event(EventType type, boolean success) {
            super(type, success, null);
        }
    }
}
