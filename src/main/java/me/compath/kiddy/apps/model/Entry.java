/*
 * Entry is a serializable record of one posted photo: its image URLs, title, comment, timestamps,
 * location, tagged child ids and the ids of users who liked it. The bind methods load its full or
 * small image into an ImageView and keep the decoded Bitmap on the object for reuse. create,
 * update, delete, putLike and deleteLike hand the entry to the shared EntriesCommand and report
 * each outcome as an Event on the default EventBus. The like methods change liked_users locally
 * right after issuing the request, then replace it with the server's list on success or reverse
 * the change on error.
 */
package me.compath.kiddy.apps.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.Command.CommandCallback;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.EntriesCommand;
import me.compath.kiddy.apps.command.EntriesCommand.EntryCallback;
import me.compath.kiddy.apps.command.EntriesCommand.EntryLikeCallback;
import me.compath.kiddy.apps.model.BaseEvent.EventType;
import me.compath.kiddy.apps.util.AjaxUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Equality and hashing use only id, so two copies of the same entry with different field values
 * still match in sets and lists.
 */
public class Entry implements Serializable {

    private static final long serialVersionUID = 7428530819883130312L;
    private static final String TAG = Entry.class.getCanonicalName();
    private static final KiddyApplication application = KiddyApplication.getApp();
    private static final EntriesCommand command = EntriesCommand.getInstance();
    private long id;
    private long user_id;
    private long family_id;
    private String image_url;
    private String image_url_s;
    private String title;
    private String comment;
    private Calendar created_at;
    private Calendar updated_at;
    private Calendar taken_at;
    private double lat;
    private double lng;
    /**
     * Tagged children are stored twice: as the comma-separated string and as a lazily parsed array
     * cache; setTaggedChildren keeps the two in step.
     */
    private String tagged_children;
    private long[] _tagged_children;
    private boolean on_postcard;
    private String taken_user_display_name;
    private String taken_user_nickname;
    private List<Long> liked_users;
    private boolean is_deleted;

    /**
     * Bitmaps are transient, so a deserialized entry has null images and the bind methods fetch
     * them again.
     */
    private transient Bitmap image;
    private transient Bitmap imageSmall;
    /**
     * Unlike the bitmaps, these paths are serialized with the entry.
     */
    private String imagePath;
    private String filteredPath;

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int and adds 31, so for example id 5 hashes to 36; it uses
        // the same field as equals.
        return 31 + (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Entry))
            return false;
        Entry other = (Entry) obj;
        if (id != other.id)
            return false;
        return true;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return user_id;
    }

    public void setUserId(long userId) {
        this.user_id = userId;
    }

    public long getFamilyId() {
        return family_id;
    }

    public void setFamilyId(long familyId) {
        this.family_id = familyId;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String imageUrl) {
        this.image_url = imageUrl;
    }

    public String getImageUrlSmall() {
        return image_url_s;
    }

    public void setImageUrlSmall(String imageUrlSmall) {
        this.image_url_s = imageUrlSmall;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Calendar getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Calendar createdAt) {
        this.created_at = createdAt;
    }

    public Calendar getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(Calendar updatedAt) {
        this.updated_at = updatedAt;
    }

    public Calendar getTakenAt() {
        return taken_at;
    }

    public void setTakenAt(Calendar takenAt) {
        this.taken_at = takenAt;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * Parses the CSV once and caches the result, e.g. "3,7" becomes [3, 7]; a null or empty string
     * leaves the cache null, so null is returned and parsing is retried on the next call.
     */
    public long[] getTaggedChildren() {
        if (_tagged_children == null) {
            if (StringUtils.isNotEmpty(tagged_children)) {
                List<String> idStrings = Arrays.asList(StringUtils.defaultString(tagged_children).split(","));
                List<Long> ids = Lists.<String, Long> transform(idStrings, new Function<String, Long>() {

                    @Override
                    public Long apply(String from) {
                        // Long.valueOf throws NumberFormatException on any non-numeric piece,
                        // including one with spaces such as " 7".
                        return Long.valueOf(from);
                    }
                });
                // Lists.transform returns a lazy view, so the parsing actually happens here when
                // toArray walks it.
                _tagged_children = ArrayUtils.toPrimitive(ids.toArray(new Long[0]));
            }
        }
        return _tagged_children;
    }

    public String getTaggedChildrenCsvStr() {
        return tagged_children;
    }

    /**
     * Joins ids with commas and no spaces, e.g. [3, 7] gives "3,7" and an empty array gives "";
     * the array must not be null, because the for-each loop dereferences it.
     */
    private String longArrayChildrenToCsvStr(long[] children) {
        StringBuilder taggedChildrenSb = new StringBuilder();
        for (long id : children) {
            if (taggedChildrenSb.length() > 0) {
                taggedChildrenSb.append(',');
            }
            taggedChildrenSb.append(String.valueOf(id));
        }
        return taggedChildrenSb.toString();
    }

    public void setTaggedChildren(long[] taggedChildren) {
        this._tagged_children = taggedChildren;
        tagged_children = longArrayChildrenToCsvStr(taggedChildren);
    }

    public boolean isOnPostcard() {
        return on_postcard;
    }

    public void setOnPostcard(boolean onPostcard) {
        this.on_postcard = onPostcard;
    }

    public String getTakenUserDisplayName() {
        return taken_user_display_name;
    }

    public void setTakenUserDisplayName(String takenUserDisplayName) {
        this.taken_user_display_name = takenUserDisplayName;
    }

    public String getTakenUserNickname() {
        return taken_user_nickname;
    }

    public void setTakenUserNickname(String takenUserNickname) {
        this.taken_user_nickname = takenUserNickname;
    }

    public List<Long> getLikedUsers() {
        return liked_users;
    }

    public void setLikedUsers(List<Long> likedUsers) {
        this.liked_users = likedUsers;
    }

    /**
     * taken_at must be set, or these date getters throw NullPointerException.
     */
    public int getYear() {
        return this.getTakenAt().get(Calendar.YEAR);
    }

    public int getMonth() {
        // Calendar months start at 0, so January yields 0 + 1 = 1.
        return this.getTakenAt().get(Calendar.MONTH) + 1;
    }

    public boolean isDeleted() {
        return is_deleted;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImageSmall() {
        return imageSmall;
    }

    public void setImageSmall(Bitmap imageSmall) {
        this.imageSmall = imageSmall;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getFilteredPath() {
        return filteredPath;
    }

    public void setFilteredPath(String filteredPath) {
        this.filteredPath = filteredPath;
    }

    /**
     * An id of 0 is treated as no user and never counts as a like; the argument must not be null,
     * because comparing it with 0L unboxes it.
     */
    public boolean isLikedByUserId(Long userId) {
        if (userId == 0L)
            return false;
        return liked_users != null && liked_users.contains(userId);
    }

    /**
     * Reuses the cached bitmap unless Android has recycled it; otherwise it downloads image_url
     * through AQuery and caches the decoded result on this entry.
     */
    public void bindImage(ImageView iv) {
        Bitmap bitmap = this.getImage();
        if (bitmap != null && !bitmap.isRecycled()) {
            iv.setImageBitmap(bitmap);
        } else {
            BitmapAjaxCallback callback = new BitmapAjaxCallback() {

                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // The superclass call places the bitmap in the view; storing it afterwards
                    // lets the next bind skip the download, and a failed load stores whatever bm
                    // arrived, possibly null.
                    super.callback(url, iv, bm, status);
                    Entry.this.setImage(bm);
                }
            };
            callback = AjaxUtils.prepareCallback(callback);
            AQuery aq = new AQuery(iv);
            // The flags ask AQuery for file caching but not memory caching, since the bitmap is
            // kept on the entry instead; visible() makes the view visible.
            aq.image(this.getImageUrl(), false, true, 0, 0, callback).visible();
        }
    }

    /**
     * Same flow as bindImage, but for image_url_s and the imageSmall cache.
     */
    public void bindSmallImage(ImageView iv) {
        Bitmap bitmap = this.getImageSmall();
        if (bitmap != null && !bitmap.isRecycled()) {
            iv.setImageBitmap(bitmap);
        } else {
            BitmapAjaxCallback callback = new BitmapAjaxCallback() {

                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    super.callback(url, iv, bm, status);
                    Entry.this.setImageSmall(bm);
                }
            };
            callback = AjaxUtils.prepareCallback(callback);
            AQuery aq = new AQuery(iv);
            aq.image(this.getImageUrlSmall(), false, true, 0, 0, callback).visible();
        }
    }

    /**
     * The success event carries the server's returned entry, not this object, and a successful
     * post raises the stored post count by one; the failure event carries only the error detail.
     */
    public void create() {
        command.create(this, new EntryCallback() {

            @Override
            public void success(Entry response) {
                PreferenceUtils.setPostCount(PreferenceUtils.getPostCount() + 1);
                Event event = new Event(EventType.CREATED, true);
                event.setEntry(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                MixpanelUtils.error("Post - Error", response.getMeta().detail);
                Event event = new Event(EventType.CREATED, false);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * On success subscribers get the server's copy; on failure they get this unchanged object
     * together with the error detail.
     */
    public void update() {
        command.update(this, new EntryCallback() {

            @Override
            public void success(Entry response) {
                Event event = new Event(EventType.UPDATED, true);
                event.setEntry(response);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                MixpanelUtils.error("Entry - Error", response.getMeta().detail);
                Event event = new Event(EventType.UPDATED, false);
                event.setEntry(Entry.this);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Both outcomes carry this object, since a successful delete returns no entry.
     */
    public void delete() {
        command.delete(this, new CommandCallback() {

            @Override
            public void success(CommandResponse response) {
                Event event = new Event(EventType.DELETED, true);
                event.setEntry(Entry.this);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                MixpanelUtils.error("Entry - Error", response.getMeta().detail);
                Event event = new Event(EventType.DELETED, false);
                event.setEntry(Entry.this);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * liked_users must be non-null here and in both callbacks. On success the local list is
     * replaced with the liker ids returned by the server.
     */
    public void putLike() {
        command.putLike(this, new EntryLikeCallback() {

            @Override
            public void success(List<Long> response) {
                Event event = new Event(EventType.UPDATED, true);
                Entry.this.setLikedUsers(response);
                event.setEntry(Entry.this);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                MixpanelUtils.error("Entry - Error", response.getMeta().detail);
                // The like was not stored, so the one added below is taken back.
                liked_users.remove(PreferenceUtils.getUserId());
                Event event = new Event(EventType.UPDATED, false);
                event.setEntry(Entry.this);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });

        // Checking first prevents a duplicate id on repeated taps, and the LikeEvent is posted
        // only when the list actually changed.
        if (! liked_users.contains(PreferenceUtils.getUserId())) {
            liked_users.add(PreferenceUtils.getUserId());
            LikeEvent event = new LikeEvent(EventType.CREATED, true);
            event.setEntry(Entry.this);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Mirrors putLike: the id is removed locally at once, success installs the server's list, and
     * error restores the id.
     */
    public void deleteLike() {
        command.deleteLike(this, new EntryLikeCallback() {

            @Override
            public void success(List<Long> response) {
                Event event = new Event(EventType.UPDATED, true);
                Entry.this.setLikedUsers(response);
                event.setEntry(Entry.this);
                EventBus.getDefault().post(event);
            }

            @Override
            public void error(CommandResponse response) {
                MixpanelUtils.error("Entry - Error", response.getMeta().detail);
                // The like is still stored, so the one removed below is put back.
                if (!liked_users.contains(PreferenceUtils.getUserId())) {
                    liked_users.add(PreferenceUtils.getUserId());
                }
                Event event = new Event(EventType.UPDATED, false);
                event.setEntry(Entry.this);
                event.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(event);
            }
        });
        // The LikeEvent is posted only if an id was actually removed.
        if (liked_users.contains(PreferenceUtils.getUserId())) {
            liked_users.remove(PreferenceUtils.getUserId());
            LikeEvent event = new LikeEvent(EventType.DELETED, true);
            event.setEntry(Entry.this);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Lombok generates the entry accessors; callSuper = false excludes BaseEvent's fields from
     * equals and hashCode.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Event extends BaseEvent {

        private Entry entry;

        public Event(EventType eventType, boolean success) {
            super(eventType, success, null);
        }

    }

    /**
     * A separate type lets subscribers tell the immediate local like change apart from the later
     * server result, which arrives as a plain Event.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class LikeEvent extends Event {

        public LikeEvent(EventType eventType, boolean success) {
            super(eventType, success);
        }
    }
}
