/*
 * Updates one download row's texts and progress bar from messages posted by a download task. Each
 * message's bundle either carries a DownloadProgress under KEY_PROGRESS, which is shown, or lacks
 * it. A message without it counts as completion and goes to onComplete, which subclasses can
 * override.
 */
package com.evmefen.etarab.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.model.DownloadProgress;
import com.evmefen.etarab.util.UIUtil;

public class DownloadHandler extends Handler {

	public static final String KEY_PROGRESS = "PROGRESS";
	public static final String KEY_COMPLETE = "COMPLATE";

	private View mView;
	private Long id;
	private TextView mDone;
	private TextView mTitle;
	private TextView mTotal;

	/**
	 * The no-arg Handler constructor binds to the creating thread's Looper, so building this on
	 * the UI thread makes handleMessage run there, where the views may be touched.
	 */
	public DownloadHandler(Long id, View view) {
		super();
		mView = view;

		mTitle = (TextView) view.findViewById(R.id.li_download_title);
		mTotal = (TextView) view.findViewById(R.id.li_download_total);
		mDone = (TextView) view.findViewById(R.id.li_download_done);
		this.id = id;
	}

	@Override
	public void handleMessage(Message msg) {
		DownloadProgress downloadProgress = (DownloadProgress) msg.getData().getSerializable(
				KEY_PROGRESS);
		if (downloadProgress != null) {
			onProgressUpdate(downloadProgress);
		} else {
			onComplete();
		}
	}

	/**
	 * Empty by default; DownloadsListAdapter overrides it to refresh the whole list.
	 */
	protected void onComplete() {

	}

	public final View getView() {

		return mView;
	}

	public void onProgressUpdate(DownloadProgress downloadProgress) {

		if (mView != null) {
			UIUtil.setText(mDone, downloadProgress.getDone());
			UIUtil.setText(mTotal, downloadProgress.getTotal());
			UIUtil.setText(mTitle, downloadProgress.getTitle());
			UIUtil.setProgress(mView.findViewById(R.id.li_download_progress),
			                   downloadProgress.getProgress()
			);
		}

	}
}
