/*
 * A labeled text field built from a title, an input box and an underline, configured from XML
 * attributes. The constructor reads the attributes into fields, and afterViews applies them once
 * the views exist: input type, length limit, title visibility, hint, initial text and underline
 * color. Tapping the title either calls an external click listener or focuses the input and opens
 * the keyboard. For date fields, focusing the input fires that listener and then drops focus.
 */
package me.compath.kiddy.apps.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.KiddyApplication;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EViewGroup(R.layout.labeled_edit_text)
public class LabeledEditText extends LinearLayout {
	@SuppressWarnings("unused")
	private static final String TAG = LabeledEditText.class.getCanonicalName();

	@App
	protected KiddyApplication application;

	@ViewById(R.id.labeled_edit_title)
	protected TextView titleView;
	@ViewById(R.id.labeled_edit_input)
	protected EditText inputView;
	@ViewById(R.id.labeled_edit_underline)
	protected View underline;

	private String title;
	private String input;
	private String hint;
	private boolean isPassword;
	private boolean isInvitationCode;
    private boolean isDate;
	private int inputMaxLength;
	/**
	 * Boxed so null can mean "attribute not set"; the underline keeps its layout color in that
	 * case.
	 */
	private Integer underlineColor;
	protected OnClickListener clickListener;

	public EditText getInputView() {
		return inputView;
	}

	public void setClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public LabeledEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are only stored here because the child views are not bound yet; afterViews
		// applies them.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabeledEditText);

		title = a.getString(R.styleable.LabeledEditText_title);
		input = a.getString(R.styleable.LabeledEditText_input);
		hint = a.getString(R.styleable.LabeledEditText_hint);
		isPassword = a.getBoolean(R.styleable.LabeledEditText_isPassword, false);
		isInvitationCode = a.getBoolean(R.styleable.LabeledEditText_isInvitationCode, false);
        isDate = a.getBoolean(R.styleable.LabeledEditText_isDate, false);
		// -1 means no length limit; afterViews adds a filter only for values of 0 or more.
		inputMaxLength = a.getInteger(R.styleable.LabeledEditText_maxLength, -1);
		// hasValue is checked first, so the -1 fallback color never reaches the field.
		if (a.hasValue(R.styleable.LabeledEditText_underlineColor)) {
			underlineColor = a.getColor(R.styleable.LabeledEditText_underlineColor, -1);
		}
		a.recycle();
	}

	public LabeledEditText(Context context) {
		super(context);
	}

	public void setText(String text) {
		inputView.setText(text);
	}

	public void setHint(String text) {
		inputView.setHint(text);
	}

	@AfterViews
	protected void afterViews() {
		// Invitation codes take a numeric keypad and a fixed limit of 12 characters, overriding
		// any maxLength attribute because this runs before the filter is built.
		if (isInvitationCode) {
            inputView.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			inputMaxLength = 12;
        }
		if (inputMaxLength >= 0) {
			InputFilter[] filters = { new InputFilter.LengthFilter(inputMaxLength) };
			inputView.setFilters(filters);
        }
		// The else-if leaves an invitation-code field with its numeric raw type instead of
		// resetting it to plain text.
		if (isPassword) {
            inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (!isInvitationCode) {
			inputView.setInputType(InputType.TYPE_CLASS_TEXT);
		}
        // Checked last, so a date field gets the date input type even if it is also marked as a
        // password.
        if (isDate) {
            inputView.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        }
		if (StringUtils.isNotBlank(title)) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}
        inputView.setHint(hint);
		inputView.setText(input);
		// A color is applied only when the attribute was given.
		if (underlineColor != null) {
			underline.setBackgroundColor(underlineColor);
		}
	}

	/**
	 * With a listener set, the title tap goes only to it; otherwise the input takes focus and the
	 * soft keyboard is requested.
	 */
	@Click(R.id.labeled_edit_title)
	public void focusMe() {
		if (clickListener != null) {
			clickListener.onClick(this);
		} else {
			inputView.requestFocus();
	        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
		}
	}

    /**
     * The inputView parameter hides the field of the same name; this handler acts on the view
     * passed in.
     */
    @FocusChange(R.id.labeled_edit_input)
    public void focusInputView(boolean hasFocus, View inputView) {
		if (isDate && hasFocus && inputView instanceof EditText) {
			if (clickListener != null) {
				clickListener.onClick(this);
			}
			((EditText) inputView).clearFocus();
		}
    }
}
