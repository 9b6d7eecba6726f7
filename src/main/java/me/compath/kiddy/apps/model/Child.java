/*
 * Models one child of a family as a Parcelable, with a cached photo and asynchronous load, create,
 * update and delete calls. Each call goes through the shared ChildrenCommand and reports its
 * outcome as a Child.Event posted on the EventBus. Create, update and delete first empty the
 * current family's joined-children cache, so the next list load goes back to the server.
 * Snake-case fields get hand-written camel-case accessors, and the rest get Lombok ones.
 */
package me.compath.kiddy.apps.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.ChildrenCommand;
import me.compath.kiddy.apps.command.Command;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.util.AjaxUtils;

public class Child implements Parcelable {

    private static final String TAG = Child.class.getCanonicalName();
    private static final KiddyApplication application = KiddyApplication.getApp();
    private static final ChildrenCommand command = ChildrenCommand.getInstance();

    /**
     * gender holds one of these two values.
     */
    public static final int GENDER_BOY = 0;
    public static final int GENDER_GIRL = 1;

    @Getter
    @Setter
    private long id;

    private long family_id;

    private String image_url;

    private String display_name;
    @Getter
    @Setter
    private int gender;
    @Getter
    @Setter
    private Calendar birthday;

    private Calendar created_at;

    /**
     * Neither image nor photoChanged is written to a Parcel, so after a round trip image is null
     * and photoChanged is false.
     */
    @Getter
    @Setter
    private Bitmap image;

    @Getter
    @Setter
    private boolean photoChanged;

    /**
     * Reads in the same order writeToParcel writes. The Calendars travel as Serializable values,
     * so a null birthday or creation date survives the round trip.
     */
    private Child(Parcel in) {
        id = in.readLong();
        family_id = in.readLong();
        image_url = in.readString();
        display_name = in.readString();
        gender = in.readInt();
        birthday = (Calendar) in.readSerializable();
        created_at = (Calendar) in.readSerializable();
    }

    public Child() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(family_id);
        dest.writeString(image_url);
        dest.writeString(display_name);
        dest.writeInt(gender);
        dest.writeSerializable(birthday);
        dest.writeSerializable(created_at);
    }

    public static final Parcelable.Creator<Child> CREATOR = new Parcelable.Creator<Child>() {
        @Override
        public Child createFromParcel(Parcel in) {
            return new Child(in);
        }

        @Override
        public Child[] newArray(int size) {
            return new Child[size];
        }
    };

    public long getFamilyId() {
        return family_id;
    }

    public void setFamilyId(long family_id) {
        this.family_id = family_id;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String imageUrl) {
        image_url = imageUrl;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String displayName) {
        display_name = displayName;
    }

    public Calendar getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Calendar created_at) {
        this.created_at = created_at;
    }

    /**
     * Uses the cached bitmap when it exists and is not recycled. Otherwise it loads the image URL
     * with AQuery, with the memory cache off and the file cache on, and keeps the result in image
     * so the next call skips the request.
     */
    public void bindImage(final ImageView image) {
        Bitmap childImage = getImage();
        if (childImage == null || childImage.isRecycled()) {
            BitmapAjaxCallback callback = new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView imageView, Bitmap bitmap, AjaxStatus status) {
                    super.callback(url, imageView, bitmap, status);
                    // A failed load leaves a null bitmap here, so the next bindImage call tries
                    // again.
                    Child.this.setImage(bitmap);
                }
            };
            callback = AjaxUtils.prepareCallback(callback);
            AQuery query = new AQuery(image);
            query = query.image(getImageUrl(), false, true, 0, 0, callback);
            // Makes the target view visible while the request runs.
            query.visible();
        } else {
            image.setImageBitmap(childImage);
        }
    }

    /**
     * Static because only the id is needed. The result arrives as a LOADED event carrying the
     * server's Child.
     */
    public static void loadChild(long childId) {
        command.get(childId, new ChildrenCommand.ChildCallback() {
            @Override
            public void success(Child response) {
                Event event = new Event(BaseEvent.EventType.LOADED, true);
                event.setChild(response);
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

    public void create() {
        // The cache is emptied before the request is sent, so it stays empty even if the request
        // fails.
        clearBelongsChildrenCache();
        command.create(this, new ChildrenCommand.ChildCallback() {
            @Override
            public void success(Child response) {
                Event event = new Event(BaseEvent.EventType.CREATED, true);
                event.setChild(response);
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

    public void update() {
        clearBelongsChildrenCache();
        command.update(this, new ChildrenCommand.ChildCallback() {
            @Override
            public void success(Child response) {
                Event event = new Event(BaseEvent.EventType.UPDATED, true);
                event.setChild(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.UPDATED, false);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    public void delete() {
        clearBelongsChildrenCache();
        command.delete(this, new Command.CommandCallback() {
            @Override
            public void success(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.DELETED, true);
                // The delete response carries no child, so the event carries this instance
                // instead.
                event.setChild(Child.this);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                Event event = new Event(BaseEvent.EventType.DELETED, false);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Acts only when a current family object exists, and then empties that family's
     * joined-children list. willMakeChange clears the whole list whatever id it is given.
     */
    private void clearBelongsChildrenCache() {
        if (FamilyContext.getInstance().getCurrentFamilyObject() != null) {
            FamilyContext.getInstance().getCurrentFamilyObject().getJoinedChildren().willMakeChange(getFamilyId());
        }
    }

    /**
     * child is set only on success. On failure only the message is filled.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Event extends BaseEvent {
        private Child child;

        public Event(EventType type, boolean success) {
            super(type, success, null);
        }
    }
}
