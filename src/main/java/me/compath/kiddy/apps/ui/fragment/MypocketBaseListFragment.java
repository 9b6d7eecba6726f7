/*
 * Base class for lists shown one month at a time. The user moves with the previous and next
 * buttons or a year-month picker, and each change resets page to 1 and calls the subclass's
 * loadData. targetYear and targetMonth hold the month being shown, counted from 0 as in Calendar;
 * currentYear and currentMonth hold the month when initViews ran, and the next button is hidden
 * while the two match. Scrolling past the end of the list either restarts at page 1 or asks for
 * the next page. Subclasses supply the title, colours and empty-state icon through the abstract
 * getters; initViews uses the bound views, so they must be injected first.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.ui.widget.MypocketListView;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Shared method/field container
 * for *ListFragment
 */
@EFragment(R.layout.mypocket_layout_list)
public abstract class MypocketBaseListFragment extends MypocketBaseFragment implements MypocketListView.OverScrollListener{
    private static final String TAG = MypocketBaseListFragment.class.getCanonicalName();

    /**
     * Day of month used wherever a Calendar or the picker needs one. Day 1 exists in every month,
     * so stepping by months never rolls over into the following month.
     */
    private static final int DUMMY_DAY = 1;

    @ViewById(R.id.mypocket_list)
    protected MypocketListView imageList;
    @ViewById(R.id.mypocket_layout_listview)
    protected RelativeLayout listLayout;
    @ViewById(R.id.mypocket_layout_noimage)
    protected LinearLayout noImageLayout;
    @ViewById(R.id.mypocket_image_noimage)
    protected ImageView noImage;
    @ViewById(R.id.mypocket_text_noimage)
    protected TextView noImageText;
    @ViewById(R.id.mypocket_text_month)
    protected TextView targetYearMonth;
    @ViewById(R.id.mypocket_button_list_next)
    protected ImageButton listNext;
    @ViewById(R.id.mypocket_list_header)
    protected LinearLayout header;

    /**
     * These stay 0 until initViews sets them from the clock.
     */
    protected int targetYear = 0;
    protected int targetMonth = 0;

    protected int currentYear = 0;
    protected int currentMonth = 0;

    //取得するリストの開始位置
    protected int page = 0;

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(getTitleId());
    }

    /**
     * initialize views
     */
    protected void initViews(){
        Calendar calendar = Calendar.getInstance();
        this.targetYear = calendar.get(Calendar.YEAR);
        this.targetMonth = calendar.get(Calendar.MONTH);
        this.currentYear = this.targetYear;
        this.currentMonth = this.targetMonth;
        // The list starts on the current month, which has no later month to step to, so next is
        // hidden; setYearMonthText sets it again from the same comparison.
        this.listNext.setVisibility(View.INVISIBLE);
        this.page = 1;
        this.noImage.setImageResource(getNoImageId());
        this.noImageText.setTextColor(getResources().getColor(getNoImageTextColor()));
        header.setBackgroundColor(getResources().getColor(getHeaderBackgroundColorId()));
        targetYearMonth.setTextColor(getResources().getColor(getHeaderTextColorId()));
        // The header text is set before loadData so it already shows the month being requested.
        setYearMonthText();
        loadData();
    }

    @Click(R.id.mypocket_text_month)
    protected void monthTextClicked(){
        showYmPicker();
    }

    @Click(R.id.mypocket_button_month)
    protected void monthButtonClicked(){
        showYmPicker();
    }

    /**
     * show ym picker
     */
    @SuppressWarnings("deprecation")
    protected void showYmPicker(){
        DatePickerDialog dp = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Picking the month already shown does nothing, so no reload or page reset
                // happens.
                if(year != targetYear || month != targetMonth){
                    targetYear = year;
                    targetMonth = month;

                    page = 1;
                    setYearMonthText();
                    loadData();
                }
            }
        }, this.targetYear, this.targetMonth, DUMMY_DAY);

        // The dialog is shown before the lookup, because its views are only built then.
        dp.show();

        //hide day view
        int datePickerId = Resources.getSystem().getIdentifier("datePicker", "id", "android");
        DatePicker picker = dp.findViewById(datePickerId);

        int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
        View dayPickerView = picker.findViewById(dayId);
        // The calendar layout has no day spinner to hide.
        if (dayPickerView != null) {
            dayPickerView.setVisibility(View.GONE);
        }

        // init restarts the picker at the target month and adds a listener that keeps it out of
        // the future.
        picker.init(this.targetYear, this.targetMonth, DUMMY_DAY, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                //Do not display future month.so need update current month.
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.set(year, monthOfYear, dayOfMonth);
                Calendar current = Calendar.getInstance();
                // The picked date is compared with the present moment, including the time of day
                // newCalendar keeps from getInstance; a later date snaps back to day 1 of the
                // current month.
                if(newCalendar.after(current)){
                    view.updateDate(current.get(Calendar.YEAR), current.get(Calendar.MONTH), DUMMY_DAY);
                }
            }
        });
    }

    @Click(R.id.mypocket_button_list_prev)
    protected void showPrev(){
        moveMonth(-1);
    }

    @Click(R.id.mypocket_button_list_next)
    protected void showNext(){
        moveMonth(1);
    }

    @Click(R.id.mypocket_list_backto_top_button)
    protected void scrollToTop(){
        this.imageList.scrollToTop();
    }

    /**
     * change month
     * @param duration step size
     */
    private void moveMonth(int duration){
        Calendar calendar = Calendar.getInstance();
        // Day 1 keeps the month arithmetic exact. For example, targetMonth 0 moved by -1 gives
        // month 11 and a targetYear one lower.
        calendar.set(this.targetYear, this.targetMonth, DUMMY_DAY);

        calendar.add(Calendar.MONTH, duration);

        this.targetYear = calendar.get(Calendar.YEAR);
        this.targetMonth = calendar.get(Calendar.MONTH);

        setYearMonthText();

        // Any month change restarts paging at 1.
        page = 1;
        loadData();
    }

    /**
     * set target month text
     */
    private void setYearMonthText(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(this.targetYear, this.targetMonth, DUMMY_DAY);
        SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
        // Prints the year and then the two-digit month, each followed by a literal character; the
        // day in calendar is not printed.
        sdf.applyPattern("yyyy年MM月");

        this.targetYearMonth.setText(sdf.format(calendar.getTime()));
        // Next is offered only when the target month differs from the month captured in initViews.
        if(this.targetYear == this.currentYear && this.targetMonth == this.currentMonth){
            this.listNext.setVisibility(View.INVISIBLE);
        }else{
            this.listNext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * show no image message
     */
    protected void showNoImage(){
        // showNoImage and showListLayout toggle the same two layouts in opposite ways, so one of
        // the two is visible after either call.
        this.listLayout.setVisibility(View.GONE);
        this.noImageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * show picture list
     */
    protected void showListLayout(){
        this.listLayout.setVisibility(View.VISIBLE);
        this.noImageLayout.setVisibility(View.GONE);
    }

    /**
     * load pictures
     */
    protected abstract void loadData();

    @Override
    public void onOverScrolled(MypocketListView listView, boolean down) {
        // When down is true, the list reloads from page 1. Otherwise the page number goes up by
        // one and the next page of the same month is requested.
        if(down){
            page = 1;
        }else{
            page++;
        }
        loadData();
    }

    /**
     * get activity title id
     * @return id of a activity title
     */
    protected abstract int getTitleId();

    /**
     * get resource id of no image icon
     * @return resource id of no image icon
     */
    protected abstract int getNoImageId();

    /**
     * get resource id of no image text color
     * @return resource id of no image text color
     */
    protected abstract int getNoImageTextColor();

    /**
     * get resource id of header background color
     * @return resource id of header background color
     */
    protected abstract int getHeaderBackgroundColorId();

    /**
     * get resource id of header text color
     * @return resource id of header text color
     */
    protected abstract int getHeaderTextColorId();
}
