/*
 * The family header of the family diary member screen, showing the family photo, its name, a start
 * date built from the family's creation time, and an entries count. Callers bind a FamilyObject
 * and can refresh immediately or through the UI-thread update. A tap on the photo posts this view
 * itself on the default EventBus, so subscribers can read the bound object through
 * getFamilyObject.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Locale;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.FamilyContext;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.family_diary_member_header)
public class FamilyDiaryMemberHeader extends LinearLayout {
    @SuppressWarnings("unused")
    private static final String TAG = FamilyDiaryMemberHeader.class.getCanonicalName();

    public static FamilyDiaryMemberHeader getInstance(final Context context) {
        return FamilyDiaryMemberHeader_.build(context);
    }

    @App
    protected KiddyApplication application;

    @ViewById(R.id.family_diary_member_header_photo)
    protected ImageView imagePhoto;
    @ViewById(R.id.family_diary_member_header_family_name)
    protected TextView familyName;
    @ViewById(R.id.family_diary_member_header_started_date)
    protected TextView startedDate;
    @ViewById(R.id.family_diary_member_header_photo_count)
    protected TextView photoCount;

    /**
     * Holds the family last passed to bind, read both by the text builders and by event
     * subscribers.
     */
    private FamilyContext.FamilyObject familyObject;

    public FamilyDiaryMemberHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FamilyDiaryMemberHeader(Context context) {
        super(context);
    }

    public FamilyContext.FamilyObject getFamilyObject() {
        return familyObject;
    }

    public void bind(final FamilyContext.FamilyObject family) {
        bind(family, true);
    }

    public void bind(final FamilyContext.FamilyObject family, final boolean updateImmediate) {
        this.familyObject = family;
        if (updateImmediate) {
            updateImmediate();
        } else {
            update();
        }
    }

    private String getStartDate() {
        // Formats the creation time as year/month/day with slashes in the default locale, then
        // inserts that string into the started-date format resource.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String dateString = sdf.format((familyObject.getFamily().getCreatedAt()).getTime());
        return String.format(getContext().getString(R.string.manage_family_diary_started_date_format), dateString);
    }

    /**
     * Inserts the family's entries count into the photo-count format resource.
     */
    private String getPhotoCount() {
        return String.format(getContext().getString(R.string.manage_family_diary_photo_count_format), familyObject.getFamily().getEntriesCount());
    }

    @UiThread
    protected void update() {
        updateImmediate();
    }

    /**
     * Requires a bound family; all four views are filled from it in one pass.
     */
    protected void updateImmediate() {
        familyObject.getFamily().bindImage(imagePhoto);
        familyName.setText(familyObject.getFamilyName());
        startedDate.setText(getStartDate());
        photoCount.setText(getPhotoCount());
    }


    /**
     * Posts this header object, not the family, so a subscriber must receive the header type to
     * react.
     */
    @Click(R.id.family_diary_member_header_photo)
    public void editFamily() {
        EventBus.getDefault().post(this);
    }
}
