/*
 * Holds one news item and carries it between Android components as a Parcelable. CREATOR rebuilds
 * an item through the private constructor, which reads the fields back in the order writeToParcel
 * wrote them. Once built, an item is only read through its getters.
 */
package me.compath.kiddy.apps.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * One item of the news list (GET /news/). Field names are the JSON keys.
 */
public class News implements Parcelable {

    private long id;
    private String title;
    private String content;
    private Calendar posted_at;

    public News() {
    }

    /**
     * The read order must match writeToParcel.
     */
    private News(Parcel in) {
        id = in.readLong();
        title = in.readString();
        content = in.readString();
        // The date travels as a Serializable, so the reader gets a deserialized Calendar rather
        // than the sender's object.
        posted_at = (Calendar) in.readSerializable();
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeSerializable(posted_at);
    }

    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Calendar getPostedAt() {
        return posted_at;
    }
}
