/*
 * A borderless AndroidAnnotations dialog that asks the user to set up an account. "Not now"
 * finishes the host activity, while "sign up" only dismisses the dialog and leaves the activity
 * running. The @Click methods are bound to views by their method names in the generated subclass.
 */
package me.compath.kiddy.apps.ui.dialog_fragment;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import me.compath.kiddy.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.dialog_guide_account)
public class PopupGuideAccountDialog extends DialogFragment
{
    /**
     * Returns the generated PopupGuideAccountDialog_, which inflates the layout and wires the
     * click handlers; a plain instance would have neither.
     */
    public static PopupGuideAccountDialog newInstance()
    {
        return new PopupGuideAccountDialog_();
    }

    /**
     * Removes the title and makes the window background transparent, so only the layout's own
     * drawing shows.
     */
    @AfterViews
    public void init()
    {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Click
    public void dialogGuideAccountNotNow()
    {
        getActivity().finish();
    }

    @Click
    public void dialogGuideAccountSignup()
    {
        dismiss();
    }
}
