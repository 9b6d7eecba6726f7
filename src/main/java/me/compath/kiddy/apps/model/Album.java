/*
 * Holds an album's description and page and cover entries, can be passed between Android
 * components as a Parcelable, and can be created on the server. create() sends it through the
 * shared AlbumsCommand, and the result arrives asynchronously as an Album.Event posted on the
 * EventBus.
 */
package me.compath.kiddy.apps.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.AlbumsCommand;
import me.compath.kiddy.apps.command.CommandResponse;

@Getter
@Setter
public class Album implements Parcelable {
    private static final String TAG = Album.class.getCanonicalName();
    private static final KiddyApplication application = KiddyApplication.getApp();
    /**
     * One shared command instance serves every Album for its server calls.
     */
    private static final AlbumsCommand command = AlbumsCommand.getInstance();

    private long id;
    private long familyId;
    private String printType;
    private String itemType;
    private String itemId;
    private String title;
    private int pages;
    /**
     * Both entry lists start empty, so a newly built Album never has null lists. The Parcel
     * constructor replaces them with lists read from the parcel.
     */
    private List<Entry> pageEntries = new ArrayList<Entry>();
    private int covers;
    private List<Entry> coverEntries = new ArrayList<Entry>();

    public Album() {}

    /**
     * Must read in exactly the order writeToParcel writes, with pages and covers before both
     * lists, which is not the field declaration order. The lists go through writeList and
     * readArrayList, so their elements must be types Parcel.writeValue can handle.
     */
    private Album(Parcel in) {
        id = in.readLong();
        familyId = in.readLong();
        printType = in.readString();
        itemType = in.readString();
        itemId = in.readString();
        title = in.readString();
        pages = in.readInt();
        covers = in.readInt();
        pageEntries = in.readArrayList(null);
        coverEntries = in.readArrayList(null);
    }

    @Override
    public int describeContents() {
        // 0 signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(familyId);
        dest.writeString(printType);
        dest.writeString(itemType);
        dest.writeString(itemId);
        dest.writeString(title);
        dest.writeInt(pages);
        dest.writeInt(covers);
        dest.writeList(pageEntries);
        dest.writeList(coverEntries);
    }

    /**
     * Android looks up this static CREATOR field to rebuild an Album from a Parcel.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    /**
     * Returns at once. On success the event carries the Album returned by the server rather than
     * this instance. On error it carries the response's meta detail, and its album stays null.
     */
    public void create() {
        command.create(this, new AlbumsCommand.AlbumCallback() {
            @Override
            public void success(Album response) {
                Event event = new Event(BaseEvent.EventType.CREATED, true);
                event.setAlbum(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.CREATED, false);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Because callSuper is false, equals and hashCode ignore the inherited type, success and
     * message.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Event extends BaseEvent {
        private Album album;

        public Event(EventType type, boolean success) {
            super(type, success, null);
        }
    }
}
