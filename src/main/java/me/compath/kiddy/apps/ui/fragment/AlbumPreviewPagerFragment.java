/*
 * Shows an album preview one page at a time in a single container: the front cover first, then one
 * view per content page, then the back cover, with previous and next buttons and a label for the
 * current position. The page field drives update(), which rebuilds the container view on every
 * resume and every button press. clickNext asks the album to create itself. The CREATED
 * Album.Event that follows arrives through EventBus in onEvent, which fetches a billing path and
 * opens it in a viewing intent.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.command.UrlsCommand;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.Album;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_album_preview_pager)
public class AlbumPreviewPagerFragment extends BaseFragment {
    private static final String TAG = AlbumPreviewPagerFragment.class.getCanonicalName();
    @FragmentArg("album")
    protected Album album;

    @ViewById(R.id.album_preview_btn_next_month)
    ImageButton buttonNext;
    @ViewById(R.id.album_preview_btn_prev_month)
    ImageButton buttonPrev;
    @ViewById(R.id.album_preview_container)
    RelativeLayout container;
    @ViewById(R.id.album_preview_label)
    TextView label;

    /**
     * Positions run from 1 to getPages() + 2. With getPages() = 3, page 1 is the front cover,
     * pages 2 to 4 are content pages and page 5 is the back cover.
     */
    private int page;

    /**
     * The album goes under the "album" key, the same key the FragmentArg and the saved instance
     * state use.
     */
    public static AlbumPreviewPagerFragment getInstance(Album album) {
        AlbumPreviewPagerFragment fragment = new AlbumPreviewPagerFragment_();
        Bundle args = new Bundle();
        args.putParcelable("album", album);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Page is not written to the saved state, so a re-created fragment starts again at the
        // front cover.
        page = 1;
        // The fragment stays registered until onDestroy, so onEvent still receives the result of
        // album.create() while the fragment is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved album takes precedence over the one passed in the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("album")) {
            album = savedInstanceState.getParcelable("album");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The current page is redrawn on each resume.
        update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("album", album);
    }

    /**
     * The background images are loaded with the default cache policy set on each AQuery: the
     * android-query release in use starts without one and fails on image(url).
     */
    @UiThread
    protected void update() {
        // The old page view is removed first, so the container never holds more than one page.
        container.removeAllViews();

        View view = null;

        if (page == 1) {
            buttonPrev.setVisibility(View.INVISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
            label.setText(R.string.album_front_cover);

            // The front cover needs at least one cover entry, and only the first one is shown.
            Entry entry = album.getCoverEntries().get(0);

            String bgUrl = null;

            // The item id picks both the cover layout and its background image.
            if ("ITEM_ID_SIMPLE30".equals(album.getItemId())) {
                view = LayoutInflater.from(activity).inflate(R.layout.album_preview_cover_front_1a, null);
                bgUrl = "https://assets.example/images/app/album_layouts/album_layout_1a_cover_front.png";
            } else if ("ITEM_ID_PREMIUM".equals(album.getItemId())) {
                view = LayoutInflater.from(activity).inflate(R.layout.album_preview_cover_front_2a, null);
                bgUrl = "https://assets.example/images/app/album_layouts/album_layout_2a_cover_front.png";
            }

            AQuery aq = new AQuery(view);
            aq.find(R.id.album_preview_cover_front_title).text(album.getTitle());
            aq.find(R.id.album_preview_cover_front_bg).policy(AQuery.CACHE_DEFAULT).image(bgUrl);
            entry.bindImage(aq.find(R.id.album_preview_cover_front_photo).getImageView());
        } else if (page == album.getPages() + 2){
            buttonPrev.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.INVISIBLE);
            label.setText(R.string.album_back_cover);

            view = new ImageView(activity);
            if ("ITEM_ID_SIMPLE30".equals(album.getItemId())) {
                new AQuery(view).policy(AQuery.CACHE_DEFAULT).image("https://assets.example/images/app/album_layouts/album_layout_1a_cover_back.png");
            } else if ("ITEM_ID_PREMIUM".equals(album.getItemId())) {
                new AQuery(view).policy(AQuery.CACHE_DEFAULT).image("https://assets.example/images/app/album_layouts/album_layout_2a_cover_back.png");
            }
        } else {
            buttonPrev.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
            // Content pages are numbered from 1 in the label: page 2 of an album with 3 pages
            // reads "1 / 3".
            label.setText((page - 1) + " / " + album.getPages());

            // Page 2 maps to index 0 of the page entries, so that list needs getPages() entries
            // for the last content page.
            Entry entry = album.getPageEntries().get(page - 2);
            view = LayoutInflater.from(activity).inflate(R.layout.album_preview_page, null);

            AQuery aq = new AQuery(view);
            aq.find(R.id.album_preview_page_title).text(entry.getTitle());
            entry.bindImage(aq.find(R.id.album_preview_page_photo).getImageView());
        }

        // Each page view fills the whole container.
        container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Click(R.id.album_preview_btn_prev_month)
    protected void prevPage() {
        // The front cover is the lowest position, so nothing happens on page 1.
        if (page > 1) {
            page--;

            update();
        }
    }

    @Click(R.id.album_preview_btn_next_month)
    protected void nextPage() {
        // The back cover at getPages() + 2 is the highest position.
        if (page < album.getPages() + 2) {
            page++;

            update();
        }
    }

    @Click(R.id.album_preview_btn_next)
    protected void clickNext() {
        MixpanelUtils.track("KiDDY Album - Go to Application");
        // The outcome is not returned here. It arrives later as an Album.Event of type CREATED,
        // handled by onEvent.
        album.create();
    }

    public void onEvent(Album.Event event) {
        if (event.getType() == BaseEvent.EventType.CREATED) {
            if (event.isSuccess()) {
                // This local shadows the field and holds the album carried by the event.
                Album album = event.getAlbum();

                if (album != null) {
                    // The billing path is requested with the created album's id, and a non-empty
                    // response is appended to Constant.URL to form the URI that is opened.
                    UrlsCommand
                            .getInstance()
                            .get("billing_photobook",
                                new UrlsCommand.UrlCallback() {
                                    @Override
                                    public void success(String response) {
                                        if (StringUtils.isNotEmpty(response)) {
                                            Uri uri = Uri.parse(Constant.URL + response);
                                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(i);

                                            // The host activity finishes once the viewing intent
                                            // has started.
                                            activity.finish();
                                        } else {
                                            Toast.makeText(activity, "Error occured", Toast.LENGTH_SHORT)
                                            .show();
                                        }
                                    }

                                    @Override
                                    public void error(CommandResponse response) {
                                        Toast.makeText(activity, "Error occured", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                },
                                "album_id", album.getId());

               }
            } else {
                // On a failed creation, the message carried by the event is shown.
                Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
