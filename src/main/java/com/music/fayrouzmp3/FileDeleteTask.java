package com.music.fayrouzmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background. Success means the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteListener
	{
		void onFinished(boolean success);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		File file = new File(params[0]);
		file.delete();
		return !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onFinished(success);
	}
}
