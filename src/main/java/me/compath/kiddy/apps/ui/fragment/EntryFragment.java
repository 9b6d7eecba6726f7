/*
 * Shows one diary entry's photo, title, comment, likes and child tags, and lets the user edit,
 * like, share, delete or retime it. The entry comes in as a fragment argument and is saved across
 * recreation; update() redraws the views from it, and the public setters call update() only once
 * views are bound. Edits are written back through calls such as entry.update(), and their results
 * return as EventBus events that the onEvent methods turn into a like redraw or a toast. Tag
 * buttons are built only after the current family's children finish loading, a chain started in
 * onResume.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.BaseEvent;
import me.compath.kiddy.apps.model.Child;
import me.compath.kiddy.apps.model.Children;
import me.compath.kiddy.apps.model.Entry;
import me.compath.kiddy.apps.model.FamilyContext;
import me.compath.kiddy.apps.ui.activity.MainActivity;
import me.compath.kiddy.apps.ui.widget.ObservableScrollView;
import me.compath.kiddy.apps.ui.widget.PagerHeader;
import me.compath.kiddy.apps.ui.widget.PagerHeaderScrollManager;
import me.compath.kiddy.apps.ui.widget.TagToggleButton;
import me.compath.kiddy.apps.util.FileUtils;
import me.compath.kiddy.apps.util.PreferenceUtils;
import me.compath.kiddy.apps.util.UiUtils;
import me.compath.kiddy.apps.util.service.MixpanelUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.FragmentByTag;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_entry)
public class EntryFragment extends BaseFragment implements
		CompoundButton.OnCheckedChangeListener {

	private static final String TAG = EntryFragment.class.getCanonicalName();

	/**
	 * The key "entry" is shared by getInstance, onCreate's restore and onSaveInstanceState, so all
	 * three must stay in step.
	 */
	@FragmentArg("entry")
	protected Entry entry;

	@ViewById(R.id.entry_photo)
	protected ImageView imagePhoto;

	@ViewById(R.id.entry_container)
	protected ObservableScrollView entryContainer;

	@ViewById(R.id.entry_text_title)
	protected TextView textTitle;

	@ViewById(R.id.entry_text_comment)
	protected TextView textComment;

	@ViewById(R.id.entry_tag_container)
	protected LinearLayout tagContainer;

	@ViewById(R.id.entry_text_count)
	protected TextView textCount;

	@ViewById(R.id.entry_switch_container)
	protected FrameLayout switchContainer;

	@ViewById(R.id.entry_text_switch)
	protected TextView textSwitch;

	@ViewById(R.id.entry_button_edit)
	protected ImageButton buttonEditEntry;

	/**
	 * Looked up by the tag "entry" and used only to open the gallery for the photo.
	 */
	@FragmentByTag("entry")
	protected EntryPagerFragment parentFragment;

	private Children children;

	private CompoundButton switchButton;
	/**
	 * Holds the tag buttons of the current rows; it is cleared on every rebuild and read back in
	 * onCheckedChanged.
	 */
	private List<TagToggleButton> tagButtons = new ArrayList<TagToggleButton>();

	@ViewById(R.id.entry_button_left)
	protected ImageView buttonLeft;

	@ViewById(R.id.entry_button_right)
	protected ImageView buttonRight;

	@ViewById(R.id.like_button_on_photo)
	protected ImageButton likeButtonOnPhoto;

	@ViewById(R.id.like_button)
	protected ImageButton likeButton;

	@ViewById(R.id.like_button_text)
	protected TextView likeButtonText;

	@ViewById(R.id.like_counts_text)
	protected TextView likeCountsText;

	@ViewById(R.id.like_counts_container)
	protected ViewGroup likeCountsContainer;

	/**
	 * Kept so that update() can reapply the arrow visibility after views exist, even if the
	 * setters ran before binding.
	 */
	private boolean hasPrev;
	private boolean hasNext;

	/**
	 * Builds the generated subclass so the annotation-driven injection runs, and stores the entry
	 * under the same "entry" key the argument field reads.
	 */
	public static EntryFragment getInstance(Entry entry) {
		EntryFragment fragment = new EntryFragment_();
		Bundle args = new Bundle();
		args.putSerializable("entry", entry);
		fragment.setArguments(args);
		return fragment;
	}

	private PagerHeader pagerHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved entry, if present, wins over the argument, so edits made before recreation are
		// not lost.
		entry = UiUtils.restoreStateSerializable(savedInstanceState, "entry",
				entry);
		// Registration here is paired with unregister in onDestroy; the onEvent methods receive
		// entry, family and children events only between the two.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Found on the host activity before views are created, so afterViews can hand it to the
		// scroll manager.
		pagerHeader = activity.findViewById(R.id.entry_header);
	}

	@AfterViews
	public void afterViews() {
		textCount.setVisibility(View.GONE);
		textSwitch.setVisibility(View.GONE);

		update();
		// Scrolling the entry body drives the shared pager header.
		entryContainer
				.setOnScrollViewListener(new PagerHeaderScrollManager(
						pagerHeader));
	}

	public void onResume() {
		super.onResume();
		registerReceiver(galleryModeChangedReceiver, "galleryModeChanged");
		// Only when the family context reports a refresh are the children reloaded, which later
		// triggers updateTags through the Children.Event handler.
		if (FamilyContext.refresh()) {
			afterCurrentFamilyObjectLoaded();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("entry", entry);
	}

	public Entry getEntry() {
		return entry;
	}

	public void setEntry(Entry entry) {
		this.entry = entry;
		// Before views are bound update() would touch null views; afterViews renders the new entry
		// instead.
		if (entryContainer != null) {
			update();
		}
	}

	public void setHasPrev(boolean hasPrev) {
		this.hasPrev = hasPrev;
		if (buttonLeft != null) {
			// INVISIBLE rather than GONE keeps the arrow's space so the layout does not shift
			// between first, middle and last entries.
			buttonLeft.setVisibility(hasPrev ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
		if (buttonRight != null) {
			buttonRight.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void afterCurrentFamilyObjectLoaded() {
		// Loading is asynchronous; its result arrives as a Children.Event, whose LOADED success
		// case builds the tag buttons.
		children = FamilyContext.getInstance().getCurrentFamilyObject()
				.getJoinedChildren();
		children.loadChildren();
	}

	@UiThread
	protected void update() {
		entry.bindImage(imagePhoto);
		textTitle.setText(StringUtils.defaultString(entry.getTitle()));
		textComment.setText(StringUtils.defaultString(entry.getComment()));
		// The edit button is hidden entirely for users the family context does not allow to edit
		// this entry.
		buttonEditEntry.setVisibility(canEdit() ? View.VISIBLE : View.GONE);

		adjustLikedUi();

		setHasPrev(hasPrev);
		setHasNext(hasNext);
	}

	private void updateTags() {
		List<Child> children = this.children.getChildren();

		tagContainer.removeAllViews();
		tagButtons.clear();

		// Each row holds at most two tag buttons.
		int tagInRow = 2;

		Context context = activity;
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		float scale = application.getApplicationContext().getResources()
				.getDisplayMetrics().density;

		// Dips are converted to pixels with rounding; at density 2.0, margin is (int)(20.5) = 20
		// and height is (int)(50.5) = 50.
		int margin = (int) (10 * scale + 0.5f);
		rowLayout.setMargins(0, 0, margin, 0);
		// Each button takes half the container width less its right margin, e.g. a 720 px
		// container gives 340 px buttons.
		rowLayout.width = (tagContainer.getWidth() / 2) - margin;

		int height = (int) (25 * scale + 0.5f);
		rowLayout.height = height;

		LinearLayout row = null;

		for (Child child : children) {
			// A new row starts for the first child and whenever the current row already has two
			// buttons, so the third child opens row two.
			if (row == null || tagInRow == row.getChildCount()) {
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				tagContainer.addView(row, layout);
			}
			TagToggleButton button = (TagToggleButton) activity
					.getLayoutInflater().inflate(R.layout.toggle_button_tag,
							null);
			// Non-editors see the tags but cannot toggle them.
			button.setEnabled(canEdit());
			button.setTextOn(child.getDisplayName());
			button.setTextOff(child.getDisplayName());
			button.setTagId(child.getId());
			// A button starts checked when the child's id is in the entry's tagged-children array.
			button.setChecked(ArrayUtils.contains(entry.getTaggedChildren(),
					child.getId()));
			// The listener is attached after setChecked so the initial state does not trigger a
			// save.
			button.setOnCheckedChangeListener(this);
			row.addView(button, rowLayout);
			tagButtons.add(button);
		}
		update();
	}

	public void reset() {
		if (entryContainer != null) {
			entryContainer.scrollTo(0, 0);
		}
	}

	private boolean canEdit() {
		return FamilyContext.getInstance().isCurrentUserEditEntry(entry);
	}

	/**
	 * The edit dialogs are shown as plain dialogs built by these inner DialogFragments: the
	 * fragment manager refuses to add a fragment that is not a public static class.
	 */
	@Click(R.id.entry_button_edit)
	public void edit() {
		// onCreateDialog is called directly and its dialog shown, so the inner fragment is never
		// attached and relies on the outer fragment's activity.
		new EditMenuFragment().onCreateDialog(null).show();
	}

	@Click(R.id.entry_text_title)
	public void editTitle() {
		MixpanelUtils.action();
		String title = getResources().getText(R.string.menu_entry_edit_title)
				.toString();
		// Titles are capped at 40 characters by the dialog's length filter, comments at 1000.
		new EditTextFragment(title, entry.getTitle(), 40,
				new OnTextEditListener() {
					@Override
					public void onTextEdit(String text) {
						// The entry is saved only when the text changed; a null title never equals
						// the dialog's text, so confirming an empty box stores "".
						if (!text.equals(entry.getTitle())) {
							entry.setTitle(text);
							entry.update();
							update();
						}
					}
				}).onCreateDialog(null).show();
	}

	@Click(R.id.entry_text_comment)
	public void editComment() {
		MixpanelUtils.action();
		String title = getResources().getText(R.string.menu_entry_edit_comment)
				.toString();
		new EditTextFragment(title, entry.getComment(), 1000,
				new OnTextEditListener() {
					@Override
					public void onTextEdit(String text) {
						if (!text.equals(entry.getComment())) {
							entry.setComment(text);
							entry.update();
							update();
						}
					}
				}).onCreateDialog(null).show();
	}

	@Click(R.id.entry_photo)
	public void showLargeImage() {
		parentFragment.showGallery(entry);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == switchButton) {
			entry.setOnPostcard(isChecked);
			entry.update();
		}
		if (buttonView instanceof TagToggleButton) {
			// The full tag set is rebuilt from every button's checked state rather than applying
			// the one toggle, so the saved array always matches the screen.
			List<Long> tags = new ArrayList<Long>();
			for (TagToggleButton tb : tagButtons) {
				if (tb.isChecked()) {
					tags.add(tb.getTagId());
				}
			}
			// The boxed list is unboxed into the long[] form the entry stores; with nothing
			// checked this is an empty array.
			long[] tagarray = ArrayUtils.toPrimitive(tags.toArray(new Long[0]));
			entry.setTaggedChildren(tagarray);
			entry.update();
		}
		update();
	}

	@UiThread
	protected void enableGalleryMode(boolean mode) {
		final View view = getView();
		if (mode) {
			// Red marks gallery mode and black the normal view.
			view.setBackgroundColor(Color.parseColor("#ff0000"));
		} else {
			view.setBackgroundColor(Color.parseColor("#000000"));
		}
	}

	private BroadcastReceiver galleryModeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "result" extra counts as gallery mode off.
			enableGalleryMode(intent.getBooleanExtra("result", false));
		}
	};

	@Click(R.id.like_button_on_photo)
	public void likeButtonOnPhotoClicked() {
		likeAction();
	}

	@Click(R.id.like_button)
	public void likeButtonClicked() {
		likeAction();
	}

	@Click(R.id.like_button_text)
	public void likeButtonTextClicked() {
		likeAction();
	}

	public void likeAction() {
		// The like is toggled according to whether the stored user id is already among the entry's
		// liked users.
		if (entry.isLikedByUserId(PreferenceUtils.getUserId())) {
			entry.deleteLike();
		} else {
			entry.putLike();
		}

		// The UI is redrawn at once; the server's answer arrives later as an Entry.Event.
		adjustLikedUi();
	}

	@UiThread
	protected void adjustLikedUi() {
		// The count row shows only for a non-null, non-empty liked-user list, e.g. three likers
		// render the counts string with 3.
		if (entry.getLikedUsers() != null && entry.getLikedUsers().size() > 0) {
			likeCountsContainer.setVisibility(View.VISIBLE);
			likeCountsText.setText(activity.getString(
					R.string.entry_like_counts_text, entry.getLikedUsers()
							.size()));
		} else {
			likeCountsContainer.setVisibility(View.GONE);
		}

		// The photo overlay icon, the button icon, and the label's color and text switch together
		// between on and off.
		if (entry.isLikedByUserId(PreferenceUtils.getUserId())) {
			likeButtonOnPhoto.setImageResource(R.drawable.icon_like_on_onphoto);
			likeButton.setImageResource(R.drawable.icon_like_on);
			likeButtonText
					.setTextColor(activity.getResources().getColor(
							R.color.v2_like_button_text_on));
			likeButtonText.setText(activity
					.getString(R.string.entry_like_button_text_on));
		} else {
			likeButtonOnPhoto
					.setImageResource(R.drawable.icon_like_off_onphoto);
			likeButton.setImageResource(R.drawable.icon_like_off);
			likeButtonText.setTextColor(activity.getResources().getColor(
					R.color.v2_like_button_text_off));
			likeButtonText.setText(activity
					.getString(R.string.entry_like_button_text_off));
		}
	}

	private String makeSendText() {
		StringBuffer sendStringBuffer = new StringBuffer();
		sendStringBuffer.append(StringUtils.defaultString(entry.getTitle()));
		// The comment is appended after a blank line only when it is non-empty, so an entry
		// without a comment shares just its title.
		if (StringUtils.defaultString(entry.getComment()).length() > 0) {
			sendStringBuffer.append("\n\n");
			sendStringBuffer
					.append(StringUtils.defaultString(entry.getComment()));
		}
		return sendStringBuffer.toString();
	}

	@Click(R.id.entry_button_share)
	public void share() {
		MixpanelUtils.track("Entry - Share by Email");
		// The image is written to external storage first, because the share intent needs a file to
		// stream.
		String file = FileUtils.saveJpegToSdCard(entry.getImage(), null);
		if (StringUtils.isEmpty(file)) {
			// saving the entry image has failed.
			Toast.makeText(
					activity,
					getResources().getString(
							R.string.toast_entry_image_save_failed),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (file.startsWith("/")) {
			file = "file://" + file;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.entry_share_title));
		intent.putExtra(Intent.EXTRA_TEXT, makeSendText());
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(file));
		startActivity(intent);
	}

	@SuppressLint("InlinedApi")
	public void delete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// On HONEYCOMB and later setIconAttribute is invoked by reflection to use the theme's
		// alert icon; older releases get the fixed drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Object[] param = { android.R.attr.alertDialogIcon };
				builder.getClass()
						.getMethod("setIconAttribute", int.class)
						.invoke(builder, param);
			} catch (Exception e) {
				// If the reflective call fails the error is logged and the dialog is shown without
				// an icon.
				Log.e(TAG, e.getMessage(), e);
			}
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		builder.setTitle(R.string.dialog_entry_delete_title);
		builder.setMessage(R.string.dialog_entry_delete_message);
		builder.setPositiveButton(R.string.label_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// After deletion the main screen is opened on the diary, positioned at the
						// deleted entry's taken time.
						entry.delete();
						MainActivity.start(activity, "diary",
								entry.getTakenAt());
					}
				});
		builder.setNegativeButton(R.string.label_cancel, null);
		builder.show();
	}

	public void changeTime() {
		// The picker opens in 24-hour mode at the entry's current hour and minute.
		new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				// Only hour and minute change; the date part of the taken time is kept.
				Calendar changeTakenAt = entry.getTakenAt();
				changeTakenAt.set(Calendar.HOUR_OF_DAY, hourOfDay);
				changeTakenAt.set(Calendar.MINUTE, minute);
				entry.setTakenAt(changeTakenAt);
				entry.update();

				// The host activity is closed with RESULT_OK right after saving the new time.
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		}, getEntry().getTakenAt().get(Calendar.HOUR_OF_DAY), getEntry()
				.getTakenAt().get(Calendar.MINUTE), true).show();
	}

	/**
	 * Only UPDATED and DELETED entry events are acted on; other types are ignored.
	 */
	public void onEvent(Entry.Event event) {
		switch (event.getType()) {
		case UPDATED:
			entryUpdated(event);
			break;
		case DELETED:
			entryDeleted(event);
			break;
		default:
			break;
		}
	}

	public void entryUpdated(Entry.Event event) {
		if (event.isSuccess()) {
			if (entry.getId() == event.getEntry().getId()) {
				// Events for other entries are skipped; for this one, the liked users are copied
				// and redrawn only when the list's hash differs, and a null list hashes to 0.
				if (Objects.hashCode(entry.getLikedUsers()) != Objects.hashCode(event
						.getEntry().getLikedUsers())) {
					entry.setLikedUsers(event.getEntry().getLikedUsers());
					adjustLikedUi();
				}
			}
		} else {
			// A refused like or unlike has been taken back in the entry, so the liked UI is redrawn.
			adjustLikedUi();
			Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * A successful delete needs no action here, since delete() already navigates away; only a
	 * failure is reported.
	 */
	public void entryDeleted(Entry.Event event) {
		if (!event.isSuccess()) {
			Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void onEvent(FamilyContext.CurrentFamilyEvent event) {
		// Only LOADED events matter; a failed family load is reported instead of loading children.
		if (event.getType() == BaseEvent.EventType.LOADED) {
			if (event.isSuccess()) {
				afterCurrentFamilyObjectLoaded();
			} else {
				Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public void onEvent(Children.Event event) {
		if (event.getType() == BaseEvent.EventType.LOADED) {
			if (event.isSuccess()) {
				// A successful children load rebuilds all tag rows from scratch.
				updateTags();
			} else {
				Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Receives the confirmed text from EditTextFragment; the caller decides whether it changed and
	 * saves it.
	 */
	interface OnTextEditListener {
		void onTextEdit(String text);
	}

	@SuppressLint("ValidFragment")
	class EditMenuFragment extends DialogFragment {
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.menu_entry_title).setItems(
					R.array.menu_entry_edit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The indexes must follow the order of the menu_entry_edit array:
							// time, title, comment, delete.
							switch (which) {
							case 0:
								changeTime();
								break;
							case 1:
								editTitle();
								break;
							case 2:
								editComment();
								break;
							case 3:
								delete();
								break;
							default:
								break;
							}
						}
					});
			return builder.create();
		}
	}

	@SuppressLint("ValidFragment")
	class EditTextFragment extends DialogFragment {
		private String title;
		private String text;
		private int maxLength;
		private OnTextEditListener listener;

		/**
		 * Fields are set through the constructor and read in onCreateDialog, not passed as
		 * fragment arguments.
		 */
		public EditTextFragment(String title, String text, int maxLength,
				OnTextEditListener listener) {
			this.title = title;
			this.text = text;
			this.maxLength = maxLength;
			this.listener = listener;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = LayoutInflater.from(activity).inflate(
					R.layout.dialog_input_text, null);
			final EditText input = view.findViewById(R.id.input_text);
			input.setText(text);
			// The length filter stops typing and pasting past maxLength.
			InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
			input.setFilters(filters);
			// The cursor is placed at the end of existing text; an empty or null text leaves it at
			// the start.
			if (StringUtils.isNotEmpty(text)) {
				input.setSelection(text.length());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view)
					.setTitle(title)
					.setPositiveButton(R.string.label_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String text = input.getText().toString();
									// Only OK passes the text on; Cancel closes the dialog without
									// calling the listener.
									listener.onTextEdit(text);
								}
							}).setNegativeButton(R.string.label_cancel, null);
			return builder.create();
		}
	}

}
