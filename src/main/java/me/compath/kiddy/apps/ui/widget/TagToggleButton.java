/*
 * ToggleButton for a tag with a long id, whose left icon and text colour follow its checked state.
 * initialize sets the gap between icon and text. Every setChecked call redraws through updateIcon,
 * and the icons come from the @DrawableRes fields.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import me.compath.kiddy.R;

import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.res.DrawableRes;

@EView
public class TagToggleButton extends ToggleButton {
    /**
     * tagId stays 0 until setTagId is called.
     */
    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    private long tagId;
    private static final String TAG = TagToggleButton.class.getCanonicalName();

    public TagToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public TagToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TagToggleButton(Context context) {
        super(context);
        initialize();
    }

    @DrawableRes(R.drawable.entry_btn_tag_on)
    protected Drawable iconOn;
    @DrawableRes(R.drawable.entry_btn_tag_off)
    protected Drawable iconOff;

    private void initialize() {
        float scale = getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels with rounding. Density 2.0 gives 20.5, which truncates to 20;
        // density 1.5 gives 15.5, which truncates to 15.
        int padding = (int)(10 * scale + 0.5f);
        setCompoundDrawablePadding(padding);
        // Built through TagToggleButton_, iconOn and iconOff are still null here because they are
        // loaded after this constructor returns; TagToggleButton_ updates the icon again then.
        updateIcon();
    }

    @Override
    public void setChecked(boolean checked) {
        // CompoundButton.toggle also goes through setChecked, so taps update the icon and colour
        // too.
        super.setChecked(checked);
        updateIcon();
    }

    /**
     * While iconOn or iconOff is null, the left drawable is removed and only the text colour shows
     * the state.
     */
    protected void updateIcon() {
        if(isChecked()) {
            setCompoundDrawablesWithIntrinsicBounds(iconOn, null, null, null);
            setTextColor(Color.parseColor("#333333"));
        } else {
            setCompoundDrawablesWithIntrinsicBounds(iconOff, null, null, null);
            setTextColor(Color.parseColor("#b2b2b2"));
        }
    }
}
