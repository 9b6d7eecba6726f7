/*
 * Holds one timeline activity: who made it, when, what kind it is, and the entry or family message
 * it concerns. It is Parcelable so it can travel between Android components. bindImage shows the
 * author's profile picture, downloading it once and caching the bitmap on the instance.
 */
package me.compath.kiddy.apps.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.util.Calendar;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.command.FamilyActivitiesCommand;
import me.compath.kiddy.apps.util.AjaxUtils;

public class FamilyActivity implements Parcelable {

    /**
     * Rebuilds instances through the private Parcel constructor, reading back only what
     * writeToParcel wrote.
     */
    public static final Parcelable.Creator<FamilyActivity> CREATOR = new Parcelable.Creator<FamilyActivity>() {
        public FamilyActivity createFromParcel(Parcel in) {
            return new FamilyActivity(in);
        }

        public FamilyActivity[] newArray(int size) {
            return new FamilyActivity[size];
        }
    };

    /** アプリケーションオブジェクト (shorthand) */
    private static final KiddyApplication application = KiddyApplication.getApp();

    /** アクティビティコマンド (shorthand) */
    private static final FamilyActivitiesCommand command = FamilyActivitiesCommand.getInstance();

    public FamilyActivity() {
    }

    /**
     * Reads in the same order writeToParcel writes. family_message and the cached image are not
     * parceled, so both are null after a round trip.
     */
    private FamilyActivity(Parcel in) {
        this.id = in.readLong();
        this.type = in.readString();
        this.action = in.readString();
        this.created_at = (Calendar) in.readSerializable();
        this.user_id = in.readLong();
        this.user_display_name = in.readString();
        this.user_icon_url = in.readString();
        // entry travels by Java serialization, so Entry must remain Serializable. The cast relies
        // on the writer having stored an Entry or null.
        this.entry = (Entry) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added to the class must be written here and read in the Parcel constructor at the
     * same position, or later fields come back shifted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.type);
        dest.writeString(this.action);
        dest.writeSerializable(this.created_at);
        dest.writeLong(this.user_id);
        dest.writeString(this.user_display_name);
        dest.writeString(this.user_icon_url);
        dest.writeSerializable(this.entry);
    }

    /** アプリ内部永続化ID */
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** アクティビティ種別 */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** アクティビティ内容 */
    private String action;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /** 作成日時 */
    private Calendar created_at;

    public Calendar getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Calendar createdAt) {
        this.created_at = createdAt;
    }

    /** このアクティビティを作ったユーザのID */
    private long user_id;

    public long getUserId() {
        return user_id;
    }

    public void setUserId(long user_id) {
        this.user_id = user_id;
    }

    /** このアクティビティを作ったユーザの表示名 */
    private String user_display_name;

    public String getUserDisplayName() {
        return user_display_name;
    }

    public void setUserDisplayName(String user_display_name) {
        this.user_display_name = user_display_name;
    }

    /** このアクティビティを作ったユーザのプロフィール画像URL */
    private String user_icon_url;

    public String getUserIconUrl() {
        return user_icon_url;
    }

    public void setUserIconUrl(String user_icon_url) {
        this.user_icon_url = user_icon_url;
    }

    /** 記録アクティビティからは、エントリが見られる */
    private Entry entry;

    public Entry getEntry() {
        return entry;
    }

    public void setEntry(Entry entry) {
        this.entry = entry;
    }

    /** 家族投稿アクティビティからは、投稿/コメントが見られる */
    private FamilyMessage family_message;

    public FamilyMessage getFamilyMessage() {
        return family_message;
    }

    public void setFamilyMessage(FamilyMessage family_message) {
        this.family_message = family_message;
    }

    /** プロフィール写真のキャッシュ */
    private Bitmap image;

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * このアクティビティの作成者のプロフィール写真をImageView上にbindする。<br>
     * キャッシュがあればそれを利用。<br>
     * なければAjaxして、キャッシュする。<br>
     * 
     * @param imageView ImageView
     */
    public void bindImage(ImageView imageView) {
        // Same cache rule as Family.bindImage: a null or recycled bitmap triggers a download of
        // the author's icon URL instead of the family icon.
        Bitmap image = getImage();
        if (image != null && !image.isRecycled()) {
            // このアクティビティの作成者のプロフィール写真がキャッシュに入っていれば、それを利用。
            imageView.setImageBitmap(image);
        } else {
            // Ajaxしてキャッシュするためのコールバック。
            BitmapAjaxCallback callback = new BitmapAjaxCallback() {

                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // The superclass draws bm on the view before it is cached. A null result from
                    // a failed load leaves the cache empty, so the next bind downloads again.
                    super.callback(url, iv, bm, status);

                    FamilyActivity.this.setImage(bm);
                }

            };

            // The AQuery request below uses no memory cache, the file cache, no target width and
            // no fallback image, then makes the view visible.
            callback = AjaxUtils.prepareCallback(callback);

            // 実行。
            new AQuery(imageView).image(getUserIconUrl(), false, true, 0, 0, callback).visible();
        }
    }
}
