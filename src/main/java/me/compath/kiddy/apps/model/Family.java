/*
 * Holds one family's account data and per-user settings, moves it between Android components as a
 * Parcelable, and drives server calls through the shared families command. Each create, update,
 * delete, load, flag or notification call is asynchronous: its callback turns the command result
 * into a Family.Event or NotificationUpdateEvent posted on the default EventBus, so screens learn
 * the outcome only by subscribing. Instances made with the public constructor register on that
 * bus, which lets onEvent keep their notification setting in step with successful updates for the
 * same id. Profile bitmaps are cached per instance by bindImage and bindBlurImage.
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
import java.util.HashMap;
import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.Command;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.FamiliesCommand;
import me.compath.kiddy.apps.util.AjaxUtils;
import me.compath.kiddy.apps.util.ImageUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;

/**
 * family
 *
 */
public class Family implements Parcelable {
    private static final String TAG = Family.class.getCanonicalName();

    /**
     * Rebuilds instances through the private Parcel constructor. Only the fields that
     * writeToParcel writes come back, so the cached bitmaps and photoChanged are unset after a
     * round trip.
     */
    public static final Parcelable.Creator<Family> CREATOR = new Parcelable.Creator<Family>() {

        @Override
        public Family createFromParcel(Parcel in) {
            return new Family(in);
        }

        @Override
        public Family[] newArray(int size) {
            return new Family[size];
        }
    };

    /** カレントに選択されているファミリーオブジェクト */
    private static Family currentFamily = null;

    /** アプリケーションオブジェクト (shorthand) */
    private static final KiddyApplication application = KiddyApplication.getApp();

    /** 家族コマンド (shorthand) */
    private static final FamiliesCommand command = FamiliesCommand.getInstance();

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel data carries no field
     * names, so reordering or adding a field on one side only shifts every later read and corrupts
     * the object.
     */
    private Family(Parcel in) {
        id = in.readLong();
        plan_id = in.readLong();
        billing_code = in.readString();

        order_year = in.readInt();
        order_month = in.readInt();

        user_role = in.readString();

        display_name = in.readString();
        nickname = in.readString();

        activity_unread_count = in.readLong();

        // The value was written as a one-element array. readBooleanArray throws when the target
        // length differs from the written length, so both sides must keep size 1.
        boolean[] result = new boolean[1];
        in.readBooleanArray(result);
        notification_enable = result[0];

        invitation_code = in.readString();
        icon_image_url = in.readString();
        entries_count = in.readInt();
        created_at = (Calendar) in.readSerializable();

        // flags already holds the empty HashMap from its field initializer, which runs before this
        // body, so readMap fills that map in place.
        in.readMap(flags, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(plan_id);
        dest.writeString(billing_code);

        dest.writeInt(order_year);
        dest.writeInt(order_month);

        dest.writeString(user_role);

        dest.writeString(display_name);
        dest.writeString(nickname);

        dest.writeLong(activity_unread_count);

        dest.writeBooleanArray(new boolean[] {
                notification_enable
        });

        dest.writeString(invitation_code);
        dest.writeString(icon_image_url);
        dest.writeInt(entries_count);
        dest.writeSerializable(created_at);

        dest.writeMap(this.flags);
    }

    /**
     * Registering here is what lets onEvent receive NotificationUpdateEvent posts. The Parcel
     * constructor does not register.
     */
    public Family() {
        // 通知を register
        EventBus.getDefault().register(this);
    }

    /**
     * super.finalize runs first, and the finally block still unregisters from the bus if it
     * throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            // 通知を unregister
            EventBus.getDefault().unregister(this);
        }
    }

    /** アプリ内部永続化ID */
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** プランID */
    private long plan_id;

    public long getPlanId() {
        return plan_id;
    }

    public void setPlanId(long planId) {
        this.plan_id = planId;
    }

    /** 請求コード */
    private String billing_code;

    public String getBillingCode() {
        return billing_code;
    }

    public void setBillingCode(String billingCode) {
        this.billing_code = billingCode;
    }

    /** 契約年 */
    private int order_year;

    public int getOrderYear() {
        return order_year;
    }

    public void setOrderYear(int orderYear) {
        this.order_year = orderYear;
    }

    /** 契約月 */
    private int order_month;

    public int getOrderMonth() {
        return order_month;
    }

    public void setOrderMonth(int orderMonth) {
        this.order_month = orderMonth;
    }

    /** カレントユーザの家族でのロール */
    private String user_role;

    public String getUserRole() {
        return user_role;
    }

    public void setUserRole(String userRole) {
        this.user_role = userRole;
    }

    /** 家族の名前 */
    private String display_name;

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String displayName) {
        this.display_name = displayName;
    }

    /** カレントユーザによる家族のニックネーム */
    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** 未読のタイムラインレコード数 */
    private long activity_unread_count;

    public long getActivityUnreadCount() {
        return activity_unread_count;
    }

    public void setActivityUnreadCount(long activity_unread_count) {
        this.activity_unread_count = activity_unread_count;
    }

    /** カレントユーザの家族への通知設定 */
    private boolean notification_enable;

    public boolean getNotificationEnable() {
        return notification_enable;
    }

    public void setNotificationEnable(boolean notification_enable) {
        this.notification_enable = notification_enable;
    }

    /** 招待コード */
    private String invitation_code;

    public String getInvitationCode() {
        return invitation_code;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitation_code = invitationCode;
    }

    /** 家族の（デフォルト）プロフィール画像のURL */
    private String icon_image_url;

    public String getIconImageUrl() {
        return icon_image_url;
    }

    public void setIconImageUrl(String iconImageUrl) {
        this.icon_image_url = iconImageUrl;
    }

    /** 家族に紐づく成長記録数 */
    private int entries_count;

    public int getEntriesCount() {
        return entries_count;
    }

    public void setEntriesCount(int entriesCount) {
        this.entries_count = entriesCount;
    }

    /** 作成日時 */
    private Calendar created_at;

    public Calendar getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Calendar createdAt) {
        this.created_at = createdAt;
    }

    /** 各種フラグ分類 */
    private Map<String, Boolean> flags = new HashMap<String, Boolean>();

    /** プロフィール写真のキャッシュ */
    private Bitmap image;

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /** プロフィール写真のキャッシュ (ブラー効果版) */
    private Bitmap blurImage;

    public Bitmap getBlurImage() {
        return blurImage;
    }

    public void setBlurImage(Bitmap blurImage) {
        this.blurImage = blurImage;
    }

    /** プロフィール写真を更新したかどうか */
    private boolean photoChanged;

    public boolean isPhotoChanged() {
        return photoChanged;
    }

    public void setPhotoChanged(boolean photoChanged) {
        this.photoChanged = photoChanged;
    }

    /**
     * このファミリーのプロフィール写真をImageView上にbindする。<br>
     * キャッシュがあればそれを利用。<br>
     * なければAjaxして、キャッシュする。<br>
     * 
     * @param imageView ImageView
     */
    public void bindImage(ImageView imageView) {
        // Uses the cached bitmap unless it is null or recycled. A recycled Bitmap cannot be drawn,
        // so it is treated as a cache miss and fetched again.
        Bitmap image = getImage();
        if (image != null && !image.isRecycled()) {
            // ファミリーのプロフィール写真がキャッシュに入っていれば、それを利用。
            imageView.setImageBitmap(image);
        } else {
            // Ajaxしてキャッシュするためのコールバック。
            BitmapAjaxCallback callback = new BitmapAjaxCallback() {

                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // The superclass callback puts the downloaded bitmap on the view. Storing bm
                    // afterwards fills the cache, and a null bm from a failed download leaves the
                    // next call to fetch again.
                    super.callback(url, iv, bm, status);

                    Family.this.setImage(bm);
                }

            };

            // The callback returned by AjaxUtils.prepareCallback is the one passed to AQuery. The
            // request below uses no memory cache, the file cache, target width 0 (no downsampling)
            // and fallback 0 (no fallback image), then makes the view visible.
            callback = AjaxUtils.prepareCallback(callback);

            // 実行。
            new AQuery(imageView).image(getIconImageUrl(), false, true, 0, 0, callback).visible();
        }
    }

    /**
     * ブラーのかかったこのファミリーのプロフィール写真をImageView上にbindする。<br>
     * キャッシュがあればそれを利用。<br>
     * なければブラーをかけ、キャッシュする。<br>
     * 
     * @param imageView ImageView
     */
    public void bindBlurImage(ImageView imageView) {
        // Keeps its own cache apart from image, so the plain and the blurred versions can be held
        // at once. The same null-or-recycled check decides whether to download again.
        Bitmap blurImage = getBlurImage();
        if (blurImage != null && !blurImage.isRecycled()) {
            // ファミリーのブラー写真がキャッシュに入っていれば、それを利用。
            imageView.setImageBitmap(blurImage);
        } else {
            // Ajaxしてブラーをかけてキャッシュするためのコールバック。
            BitmapAjaxCallback callback = new BitmapAjaxCallback() {

                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    final float scale = 1;
                    final int radius = 200;
                    // Blurs the downloaded bitmap with scale 1 and radius 200 before handing it to
                    // the superclass. Both the view and the cache therefore get the blurred
                    // version, never the raw download.
                    Bitmap blurred = ImageUtils.fastblur(bm, scale, radius);
                    
                    super.callback(url, iv, blurred, status);
                    Family.this.setBlurImage(blurred);
                }

            };

            callback = AjaxUtils.prepareCallback(callback);

            // 実行。
            new AQuery(imageView).image(getIconImageUrl(), false, true, 0, 0, callback).visible();
        }
    }

    /**
     * Sends this family to the server. On success, the Family the server returns, not this
     * instance, is saved as the app's family setting and carried in a CREATED event. On failure,
     * the event carries the server's detail message instead.
     */
    public void create() {
        command.create(this, new FamiliesCommand.FamilyCallback() {

            @Override
            public void success(Family response) {
                // アプリの設定値として保存
                PreferenceUtils.setFamily(response);

                Event e = new Event(BaseEvent.EventType.CREATED, true);
                e.setResponse(response);
                EventBus.getDefault().post(e);
            }

            @Override
            public void error(CommandResponse response) {
                Event e = new Event(BaseEvent.EventType.CREATED, false);
                e.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(e);
            }

        });
    }

    /**
     * On success, posts UPDATED with the server's returned Family. This instance is not changed
     * from the response.
     */
    public void update() {
        command.update(this, new FamiliesCommand.FamilyCallback() {

            @Override
            public void success(Family response) {
                Event e = new Event(BaseEvent.EventType.UPDATED, true);
                e.setResponse(response);
                EventBus.getDefault().post(e);
            }

            @Override
            public void error(CommandResponse response) {
                Event e = new Event(BaseEvent.EventType.UPDATED, false);
                e.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(e);
            }

        });
    }

    /**
     * The delete callback only receives a CommandResponse, so the success event carries this
     * instance to tell subscribers which family was removed.
     */
    public void delete() {
        command.delete(this, new Command.CommandCallback() {

            @Override
            public void success(CommandResponse response) {
                Event e = new Event(BaseEvent.EventType.DELETED, true);
                e.setResponse(Family.this);
                EventBus.getDefault().post(e);
            }

            @Override
            public void error(CommandResponse response) {
                Event e = new Event(BaseEvent.EventType.DELETED, false);
                e.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(e);
            }

        });
    }

    /**
     * カレントユーザの家族を読み込む。
     */
    public static void getFamily() {
        // Loads the family whose id PreferenceUtils stores, and lets a held currentFamily answer.
        getFamily(PreferenceUtils.getFamilyId(), true);
    }

    /**
     * カレントユーザの家族を読み込む。<br>
     * キャッシュの利用はオプション。<br>
     * 
     * @param cache キャッシュを利用するなら true。
     */
    public static void getFamily(boolean cache) {
        // Uses the same stored family id; the caller decides whether a held currentFamily may
        // answer.
        getFamily(PreferenceUtils.getFamilyId(), cache);
    }

    /**
     * 家族を読み込む。<br>
     * キャッシュの利用はオプション。<br>
     * 
     * @param cache キャッシュを利用するなら true。
     */
    public static void getFamily(long familyId, boolean cache) {
        // Answers from currentFamily only when caching is requested and one is held. In that case
        // the LOADED event is posted before this method returns. Otherwise the server is asked and
        // the event follows later from the callback.
        if (cache && currentFamily != null) {
            Event e = new Event(BaseEvent.EventType.LOADED, true);
            e.setResponse(currentFamily);
            EventBus.getDefault().post(e);
        } else {
            command.getFamily(familyId, new FamiliesCommand.FamilyCallback() {

                // response.success() posts LOADED carrying the fetched instance, the same event
                // shape as the cache path.
                @Override
                public void success(Family response) {
                    // 読み込み完了の処理をする
                    response.success();
                }

                @Override
                public void error(CommandResponse response) {
                    Event e = new Event(BaseEvent.EventType.LOADED, false);
                    e.setMessage(response.getMeta().detail);
                    EventBus.getDefault().post(e);
                }

            });
        }
    }

    /**
     * A name absent from the map reads as false; with an empty map, every name gives false.
     */
    public boolean getFlag(String name) {
        Boolean flag = flags.get(name);
        return (flag == null) ? false : flag;
    }

    /**
     * The local flags stay as they are until the server answers. On success the whole map is
     * replaced by the response's map, so it mirrors exactly what the server returned, and a LOADED
     * event with this instance follows. A failure posts a failed LOADED event, not a separate flag
     * event.
     */
    public void setFlag(String name, final boolean value) {
        command.setFlag(this, name, value, new FamiliesCommand.FamilyCallback() {

            @Override
            public void success(Family response) {
                // フラグを上書き
                Family.this.flags = response.flags;

                // 読み込み完了の処理をする
                Family.this.success();
            }

            @Override
            public void error(CommandResponse response) {
                Family.this.error(response.getMeta().detail);
            }

        });
    }

    /**
     * Does not set notification_enable directly. The success event carries the requested value,
     * and every registered Family with the same id, this one included, applies it in onEvent. A
     * failed event has success false, so onEvent leaves the setting alone.
     */
    public void updateNotificationSetting(final boolean notification_enable) {
        command.updateNotificationSetting(this, notification_enable, new FamiliesCommand.FamilyCallback() {

            @Override
            public void success(Family response) {
                // 通知の書き込み
                NotificationUpdateEvent e = new NotificationUpdateEvent(BaseEvent.EventType.UPDATED, true);
                e.setSource(Family.this);
                e.setNotificationEnable(notification_enable);
                EventBus.getDefault().post(e);
            }

            @Override
            public void error(CommandResponse response) {
                // 通知の書き込み
                NotificationUpdateEvent e = new NotificationUpdateEvent(BaseEvent.EventType.UPDATED,
                        false);
                e.setSource(Family.this);
                e.setMessage(response.getMeta().detail);
                EventBus.getDefault().post(e);
            }

        });
    }

    /**
     * Shared LOADED success event, used by the remote load in getFamily and by setFlag.
     */
    private void success() {
        Event e = new Event(BaseEvent.EventType.LOADED, true);
        e.setResponse(this);
        EventBus.getDefault().post(e);
    }

    /**
     * Called only from setFlag's failure path; it reports the failure as a LOADED event.
     */
    private void error(String message) {
        Event e = new Event(BaseEvent.EventType.LOADED, false);
        e.setMessage(message);
        EventBus.getDefault().post(e);
    }

    /**
     * EventBus finds this subscriber by its method name, so it must stay named onEvent with a
     * single NotificationUpdateEvent parameter. Matching is by id, not by reference. For example,
     * a posted event whose source has id 7 updates every registered copy with id 7, including the
     * poster.
     */
    @SuppressWarnings("unused")
    public void onEvent(NotificationUpdateEvent event) {
        if ((event.isSuccess()) && (event.getSource().getId() == this.getId())) {
            this.setNotificationEnable(event.isNotificationEnable());
        }
    }

    /**
     * Result of a create, update, delete or load. BaseEvent holds the type, success flag and
     * message. response is the Family involved and stays null in failure events, because those
     * paths never set it.
     */
    public static class Event extends BaseEvent {
        // Family response
        private Family response;

        public Event(EventType eventType, boolean success) {
            super(eventType, success, null);
        }

        public Family getResponse() {
            return response;
        }

        public void setResponse(Family response) {
            this.response = response;
        }

        /**
         * Each side must accept the other through canEqual, so a subclass that overrides it is
         * never equal to a plain Event.
         */
        @Override
        public boolean canEqual(Object other) {
            return other instanceof Event;
        }

        /**
         * Compares only response, not the inherited type, success flag or message. Family keeps
         * Object's equals, so two events match only when they carry the same instance or both
         * carry none.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Event)) {
                return false;
            }
            Event other = (Event) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Family thisResponse = getResponse();
            Family otherResponse = other.getResponse();
            return thisResponse == null ? otherResponse == null : thisResponse.equals(otherResponse);
        }

        @Override
        public int hashCode() {
            // Consistent with equals: a null response gives 0 + 59 = 59.
            Family thisResponse = getResponse();
            return (thisResponse == null ? 0 : thisResponse.hashCode()) + 59;
        }

        @Override
        public String toString() {
            return "Family.Event(response=" + getResponse() + ")";
        }
    }

    /**
     * Carries the family whose setting was requested and the requested value. onEvent reads both
     * and ignores events whose success is false.
     */
    public static class NotificationUpdateEvent extends BaseEvent {
        private Family source;
        private boolean notificationEnable;

        public NotificationUpdateEvent(EventType eventType, boolean success) {
            super(eventType, success, null);
        }

        public Family getSource() {
            return source;
        }

        public void setSource(Family source) {
            this.source = source;
        }

        public boolean isNotificationEnable() {
            return notificationEnable;
        }

        public void setNotificationEnable(boolean notificationEnable) {
            this.notificationEnable = notificationEnable;
        }

        @Override
        public boolean canEqual(Object other) {
            return other instanceof NotificationUpdateEvent;
        }

        /**
         * Equal when both the source reference and the enable flag match; the inherited fields are
         * ignored again.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof NotificationUpdateEvent)) {
                return false;
            }
            NotificationUpdateEvent other = (NotificationUpdateEvent) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Family thisSource = getSource();
            Family otherSource = other.getSource();
            if (thisSource == null ? otherSource != null : !thisSource.equals(otherSource)) {
                return false;
            }
            return isNotificationEnable() == other.isNotificationEnable();
        }

        @Override
        public int hashCode() {
            Family thisSource = getSource();
            int result = (thisSource == null ? 0 : thisSource.hashCode()) + 59;
            // Example: a null source with notifications enabled gives (0 + 59) * 59 + 79 = 3560,
            // and with them disabled gives 3481 + 97 = 3578.
            return result * 59 + (isNotificationEnable() ? 79 : 97);
        }

        @Override
        public String toString() {
            return "Family.NotificationUpdateEvent(source=" + getSource() + ", notificationEnable="
                    + isNotificationEnable() + ")";
        }
    }
}
