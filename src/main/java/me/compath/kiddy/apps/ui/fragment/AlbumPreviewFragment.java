/*
 * Shows one Entry on a photobook preview page. getInstance stores the entry in the arguments, and
 * the generated subclass injects it into the field before afterViews runs, so a recreated page
 * rebuilds itself from its arguments. Instances have to come from getInstance, because only the
 * generated subclass does that injection.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.Entry;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

/**
 * One page of the photobook preview: the entry's photo and title.
 */
@EFragment(R.layout.album_preview_page)
public class AlbumPreviewFragment extends BaseFragment {

    private static final String TAG = AlbumPreviewFragment.class.getCanonicalName();

    @FragmentArg("entry")
    protected Entry entry;

    @ViewById(R.id.album_preview_page_title)
    protected TextView textTitle;

    @ViewById(R.id.album_preview_page_photo)
    protected ImageView imagePhoto;

    public static AlbumPreviewFragment getInstance(Entry entry) {
        AlbumPreviewFragment fragment = new AlbumPreviewFragment_();
        Bundle args = new Bundle();
        // The key has to match @FragmentArg("entry"), otherwise the field stays unset.
        args.putSerializable("entry", entry);
        fragment.setArguments(args);
        return fragment;
    }

    @AfterViews
    protected void afterViews() {
        // defaultString turns a null title into an empty string, so the text is blank instead of
        // left unset.
        textTitle.setText(StringUtils.defaultString(entry.getTitle()));
        entry.bindImage(imagePhoto);
    }
}
