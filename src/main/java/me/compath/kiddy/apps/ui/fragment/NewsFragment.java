/*
 * Shows one news item passed in as an argument: its title, a posting date formatted for the device
 * language, and its content, whose links open in the in-app web view. afterViews installs a link
 * movement method that reports URL taps to onUrlClick. onResume refills the views every time the
 * fragment comes back into view.
 */
package me.compath.kiddy.apps.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import me.compath.kiddy.R;
import me.compath.kiddy.apps.model.News;
import me.compath.kiddy.apps.ui.activity.WebViewActivity;
import me.compath.kiddy.apps.ui.widget.MutableLinkMovementMethod;
import me.compath.kiddy.apps.util.EnvironmentUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * お知らせを表示するフラグメント
 *
 *
 */
@EFragment(R.layout.fragment_news)
public class NewsFragment extends BaseFragment implements
		MutableLinkMovementMethod.OnUrlClickListener {

	private static final String TAG = NewsFragment.class.getCanonicalName();

	/**
	 * Two fixed-pattern formatters: the Japanese one writes year, month and day with their kanji
	 * markers, and the English one writes day, short month name and year in US English.
	 */
	private DateFormat SDF_JA = new SimpleDateFormat("yyyy年M月d日",
			Locale.JAPAN);
	private DateFormat SDF_EN = new SimpleDateFormat("d MMM yyyy",
			Locale.US);

	@ViewById(R.id.news_text_title)
	protected TextView textTitle;

	@ViewById(R.id.news_text_date)
	protected TextView textDate;

	@ViewById(R.id.news_text_content)
	protected TextView textContent;

	@FragmentArg("news")
	protected News news;

	/**
	 * ニュース画面のフラグメントを生成する
	 *
	 * @param news 表示するお知らせ情報
	 * @return フラグメントインスタンス
	 */
	public static NewsFragment getInstance(News news) {

		NewsFragment_ fragment = new NewsFragment_();
		Bundle args = new Bundle();
		// The news item is stored as a Parcelable under "news", the key the @FragmentArg field
		// reads.
		args.putParcelable("news", news);
		fragment.setArguments(args);
		return fragment;
	}

	@AfterViews
	protected void afterViews() {

		MutableLinkMovementMethod linkMovementMethod = new MutableLinkMovementMethod();
		linkMovementMethod.setOnUrlClickListener(this);
		// A movement method is what makes link spans in the content respond to taps. This one
		// passes each tapped URL to onUrlClick.
		textContent.setMovementMethod(linkMovementMethod);
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.setTitle(R.string.account_news_title);
		update();
	}

	@UiThread
	protected void update() {
		textTitle.setText(news.getTitle());
		// The device language alone picks the date format. Any non-Japanese setting gets the
		// English pattern.
		if (EnvironmentUtils.isJapanese())
			textDate.setText(SDF_JA.format(news.getPostedAt().getTime()));
		else
			textDate.setText(SDF_EN.format(news.getPostedAt().getTime()));
		textContent.setText(news.getContent());
	}

	@Override
	public void onUrlClick(TextView view, Uri uri) {

		// The link opens inside the app, with the news title shown as the screen title.
		WebViewActivity.start(activity, uri.toString(),
				getString(R.string.account_news_title));
	}
}
