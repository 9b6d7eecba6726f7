/*
 * Holds a count and a latest timestamp fetched through the shared command singleton, and can be
 * passed between Android components as a Parcelable. The static load call is asynchronous and
 * returns nothing. Its outcome reaches listeners only as an Event posted on the default EventBus,
 * which carries the fetched object on success or the server's detail message on failure.
 */
package me.compath.kiddy.apps.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.UnfinishedPrintOrderCommand;

@Getter
@Setter
public class UnfinishedPrintOrder implements Parcelable {

    private static final String TAG = UnfinishedPrintOrder.class.getCanonicalName();

    private static UnfinishedPrintOrderCommand command = UnfinishedPrintOrderCommand.getInstance();

    private Integer count;
    private Calendar latest;

    public static final Parcelable.Creator<UnfinishedPrintOrder> CREATOR = new Parcelable.Creator<UnfinishedPrintOrder>() {
        public UnfinishedPrintOrder createFromParcel(Parcel in) {
            return new UnfinishedPrintOrder(in);
        }

        public UnfinishedPrintOrder[] newArray(int size) {
            return new UnfinishedPrintOrder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both fields are boxed objects, so they go through writeSerializable, and the private
        // constructor must read them back in this same order.
        dest.writeSerializable(count);
        dest.writeSerializable(latest);
    }

    private UnfinishedPrintOrder(Parcel in) {
        this.count = (Integer)in.readSerializable();
        this.latest = (Calendar)in.readSerializable();
    }

    /**
     * Callers must subscribe to UnfinishedPrintOrder.Event before calling. A LOADED event with
     * success false has no response set, only a message.
     */
    public static void load() {
        command.current(new UnfinishedPrintOrderCommand.UnfinishedPrintOrderCallback() {
            @Override
            public void success(UnfinishedPrintOrder response) {
                Event event = new Event(BaseEvent.EventType.LOADED, true);
                event.setResponse(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.LOADED, false);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    @Data
    @EqualsAndHashCode(callSuper=false)
    public static class Event extends BaseEvent {
        private UnfinishedPrintOrder response;

        public Event(EventType type, boolean success) {
            super(type, success, null);
        }

        @Override
        public boolean canEqual(Object other) {
            // Lets the Lombok-generated equals treat any UnfinishedPrintOrder.Event as comparable.
            return other instanceof Event;
        }
    }
}
