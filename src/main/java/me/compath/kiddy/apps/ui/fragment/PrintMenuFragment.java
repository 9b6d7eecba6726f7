/*
 * Print menu screen in which most buttons ask UrlsCommand for a server path by key and open
 * Constant.URL plus that path through an ACTION_VIEW intent. Most requests send the current
 * family's id as "family_id", and an empty path shows a button-specific error toast. The history
 * request sends no family id and ignores an empty path, while the card button opens CardFragment
 * in the app without any request. An attention view shows while FamilyContext holds an unfinished
 * print order with a positive count. It is refreshed on each resume and on successful
 * UnfinishedPrintOrder events, which EventBus delivers between onCreate and onDestroy.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.UrlsCommand;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.model.UnfinishedPrintOrder;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_print_menu)
public class PrintMenuFragment extends BaseFragment {
    private static final String TAG = PrintMenuFragment.class.getCanonicalName();

    public static PrintMenuFragment getInstance() {
        // Instantiates the AndroidAnnotations subclass that injects the view and binds the @Click
        // methods.
        return new PrintMenuFragment_();
    }

    /**
     * Shown only while isUnfinishedOrder is true; updateUnfinishedOrderAttention keeps it in sync.
     */
    @ViewById(R.id.order_history_attention)
    LinearLayout orderHistoryAttention;

    /**
     * True only when the order exists, its count is non-null and greater than zero; a null or zero
     * count means no unfinished order.
     */
    private boolean isUnfinishedOrder() {
        if (FamilyContext.getInstance().getUnfinishedPrintOrder() != null
                && FamilyContext.getInstance().getUnfinishedPrintOrder()
                .getCount() != null
                && FamilyContext.getInstance().getUnfinishedPrintOrder()
                .getCount() > 0) {
            return true;
        }
        return false;
    }

    private void updateUnfinishedOrderAttention() {
        if (isUnfinishedOrder()) {
            orderHistoryAttention.setVisibility(View.VISIBLE);
        } else {
            orderHistoryAttention.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, not just while resumed, so onEvent can fire
        // while the fragment is in the back stack.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.getSupportActionBar().setTitle(R.string.print_menu_title);
        // Rechecked on each resume because the order may have changed while another screen was
        // showing.
        updateUnfinishedOrderAttention();
    }

    @Click(R.id.print_order_history_button)
    protected void clickOrderHistory() {
        // The only request here sent without "family_id" and not tracked in Mixpanel; an empty
        // response does nothing, with no toast.
        UrlsCommand.getInstance().get("history", new UrlsCommand.UrlCallback() {
            @Override
            public void success(String response) {
                if(StringUtils.isNotEmpty(response)) {
                    // The response is appended directly to Constant.URL, so the server must return
                    // a path relative to that base.
                    Uri uri = Uri.parse(Constant.URL + response);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    // Hands the URL to whichever installed app handles ACTION_VIEW for it, leaving
                    // this app.
                    startActivity(i);
                }
            }

            @Override
            public void error(CommandResponse response) {
                // Server failures show the detail text from the response meta as a short toast.
                Toast.makeText(activity, response.getMeta().detail,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Click(R.id.print_menu_family_dvd_button)
    protected void clickWoodArt() {
        MixpanelUtils.track("Print - Wood art");
        // Bound to print_menu_family_dvd_button and requests the "woodart" key, sending the
        // current family's id as "family_id".
        UrlsCommand.getInstance().get("woodart", new UrlsCommand.UrlCallback() {
            @Override
            public void success(String response) {
                if(StringUtils.isNotEmpty(response)) {
                    Uri uri = Uri.parse(Constant.URL + response);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } else {
                    Toast.makeText(activity,activity.getText(R.string.print_menu_dvd_url_error_message),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void error(CommandResponse response) {
                Toast.makeText(activity, response.getMeta().detail,
                        Toast.LENGTH_SHORT).show();
            }
        }, "family_id", FamilyContext.getInstance().getCurrentFamilyObject()
            .getFamily().getId());
    }

    protected void clickMothersDay() {
        MixpanelUtils.track("Print - Mothers day");
        UrlsCommand.getInstance().get("mothersday", new UrlsCommand.UrlCallback() {
            @Override
            public void success(String response) {
                if(StringUtils.isNotEmpty(response)) {
                    Uri uri = Uri.parse(Constant.URL + response);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } else {
                    Toast.makeText(activity,
                            activity.getText(R.string.print_menu_mothers_day_url_error_message),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void error(CommandResponse response) {
                Toast.makeText(activity, response.getMeta().detail,
                        Toast.LENGTH_SHORT).show();
            }
        }, "family_id", FamilyContext.getInstance().getCurrentFamilyObject()
            .getFamily().getId());
    }

    protected void clickFathersDay() {
        MixpanelUtils.track("Print - Fathers day");
        UrlsCommand.getInstance().get("fathersday", new UrlsCommand.UrlCallback() {
            @Override
            public void success(String response) {
                if(StringUtils.isNotEmpty(response)) {
                    Uri uri = Uri.parse(Constant.URL + response);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } else {
                    Toast.makeText(activity, activity.getText(R.string.print_menu_dvd_url_error_message),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void error(CommandResponse response) {
                Toast.makeText(activity, response.getMeta().detail,
                        Toast.LENGTH_SHORT).show();
            }
        }, "family_id", FamilyContext.getInstance().getCurrentFamilyObject()
            .getFamily().getId());
    }

    @Click(R.id.print_menu_photo_album_button)
    protected void clickAlbum() {
        MixpanelUtils.track("Print - Album");
        // Requests the "billing_album" key with the family id; an empty path shows the album error
        // message.
        UrlsCommand.getInstance().get("billing_album", new UrlsCommand.UrlCallback() {
            @Override
            public void success(String response) {
                if(StringUtils.isNotEmpty(response)) {
                    Uri uri = Uri.parse(Constant.URL + response);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } else {
                    Toast.makeText(activity,
                            activity.getText(R.string.print_menu_album_url_error_message),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void error(CommandResponse response) {
                Toast.makeText(activity, response.getMeta().detail,
                        Toast.LENGTH_SHORT).show();
            }
        }, "family_id", FamilyContext.getInstance().getCurrentFamilyObject()
            .getFamily().getId());
    }

    @Click(R.id.print_menu_photo_card_button)
    protected void clickCard() {
        MixpanelUtils.track("Print - Card");
        // Opens CardFragment inside R.id.main_card_container through UiUtils instead of fetching a
        // URL.
        UiUtils.showFragment(getActivity(), R.id.main_card_container, CardFragment.getInstance(), null, true);
    }

    @Click(R.id.print_nycard_button)
    protected void clickDvd() {
        MixpanelUtils.track("Print - Dvd");
        // Bound to print_nycard_button but requests "billing_dvd" and is tracked as "Print - Dvd".
        UrlsCommand.getInstance().get("billing_dvd", new UrlsCommand.UrlCallback() {
            @Override
            public void success(String response) {
                if(StringUtils.isNotEmpty(response)) {
                    Uri uri = Uri.parse(Constant.URL + response);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } else {
                    Toast.makeText(activity,
                            activity.getText(R.string.print_menu_dvd_url_error_message),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void error(CommandResponse response) {
                Toast.makeText(activity, response.getMeta().detail,
                        Toast.LENGTH_SHORT).show();
            }
        }, "family_id", FamilyContext.getInstance().getCurrentFamilyObject()
            .getFamily().getId());
    }

    @Click(R.id.print_new_year_button)
    protected void clickNewYear() {
        MixpanelUtils.track("Print - Nycard");
        // Bound to print_new_year_button and requests "apply_nycard"; an empty path shows the
        // new-year-card error message.
        UrlsCommand.getInstance().get("apply_nycard", new UrlsCommand.UrlCallback() {
            @Override
            public void success(String response) {
                if(StringUtils.isNotEmpty(response)) {
                    Uri uri = Uri.parse(Constant.URL + response);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } else {
                    Toast.makeText(activity,
                            activity.getText(R.string.print_menu_nycard_url_error_message),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void error(CommandResponse response) {
                Toast.makeText(activity, response.getMeta().detail,
                        Toast.LENGTH_SHORT).show();
            }
        }, "family_id", FamilyContext.getInstance().getCurrentFamilyObject()
            .getFamily().getId());
    }

    /**
     * Called by EventBus by method-name convention; a failed event leaves the attention view as it
     * was.
     */
    public void onEvent(UnfinishedPrintOrder.Event event){
        if (event.isSuccess()){
            updateUnfinishedOrderAttention();
        }
    }
}
