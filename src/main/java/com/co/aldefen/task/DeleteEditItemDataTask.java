/*
 * Deletes one locally stored send item by its id through DbAccessManager on a background thread.
 * It then reports the outcome to the listener on the UI thread.
 */
package com.co.aldefen.task;

import android.content.Context;
import android.os.AsyncTask;

import com.co.aldefen.db.DbAccessManager;

public class DeleteEditItemDataTask extends
		AsyncTask<String, Integer, DeleteEditItemDataTask.DeleteEditItemDataResult>
{
	public static final String TAG = DeleteEditItemDataTask.class
			.getSimpleName();
	private Context mAppContext;
	private OnDeleteEditItemDataCompletionListener mListener;
	private int mItemId;

	// コンストラクタ
	public DeleteEditItemDataTask(Context appContext, int itemId,
			OnDeleteEditItemDataCompletionListener listener)
	{
		this.mAppContext = appContext;
		mListener = listener;
		mItemId = itemId;
	}

	// バックグラウンド処理を書く
	@Override
	protected DeleteEditItemDataResult doInBackground(String... args)
	{
		DeleteEditItemDataResult result = new DeleteEditItemDataResult();
		try {
			DbAccessManager.deleteDbSendItem(mAppContext, mItemId);
			// Success is set only when deleteDbSendItem returns without throwing. On an exception
			// the trace is printed, and the result stays unsuccessful with no message.
			result.isSuccessful = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 非同期処理終了後、UIスレッドで実行
	@Override
	protected void onPostExecute(DeleteEditItemDataResult result)
	{
		super.onPostExecute(result);
		// Unlike the other tasks, this call has no null check, so the listener passed in must not
		// be null.
		mListener.onDeleteEditItemDataCompletion(result);
	}

	public interface OnDeleteEditItemDataCompletionListener
	{
		public void onDeleteEditItemDataCompletion(
				DeleteEditItemDataResult result);
	}

	/**
	 * Nothing in this task sets isAuthExpired, so its results always report false.
	 */
	public static class DeleteEditItemDataResult extends AsyncTaskResult
	{
		private boolean isAuthExpired;

		public boolean isAuthExpired()
		{
			return isAuthExpired;
		}

		public void setAuthExpired(boolean isAuthExpired)
		{
			this.isAuthExpired = isAuthExpired;
		}
	}
}
