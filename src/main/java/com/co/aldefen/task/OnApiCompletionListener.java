/*
 * Receives the result that LoadKindDataTask and LoadKindIconsTask deliver from onPostExecute.
 */
package com.co.aldefen.task;

/**
 * API実行完了を通知するlistener
 */
public interface OnApiCompletionListener {

    public void onApiCompletion(AsyncTaskResult result);

}
