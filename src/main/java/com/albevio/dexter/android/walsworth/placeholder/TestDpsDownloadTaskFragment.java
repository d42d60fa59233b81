/*
 * Shows a small screen for driving one DpsDownloadManager task by hand: a URL field, four buttons
 * and a status line. Start builds a task from the typed URL and registers this fragment as its
 * response listener, so the task's started, progress and done callbacks come back here. Those
 * callbacks and every button end in showStatus, which posts the text to the UI thread. The single
 * task lives in _task, which the click listeners and the lifecycle share. A new start cancels and
 * releases the old task, and onDestroy does the same.
 */
package com.albevio.dexter.android.walsworth.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTask;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTaskStatus;
import com.albevio.dexter.android.walsworth.downloadmanager.IDpsDownloadTaskResponse;
import com.albevio.dexter.android.walsworth.utils.NameValuePair;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Downloads one URL into the cache directory through DpsDownloadManager, with buttons to start,
 * pause, resume and cancel the task and a line that shows its progress and result.
 */
public class TestDpsDownloadTaskFragment extends Fragment implements IDpsDownloadTaskResponse
{
    @Inject ThreadUtils _threadUtils;
    @Inject DpsDownloadManager _downloadManager;

    /**
     * Null until the first start that gets a task, and null again after onDestroy. A Cancel click
     * leaves it set.
     */
    private DpsDownloadTask _task = null;
    private EditText _urlText = null;
    private TextView _statusText = null;

    public TestDpsDownloadTaskFragment()
    {
        // Injection runs in the constructor, so _threadUtils and _downloadManager are already set
        // when onCreateView or any task callback runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        _urlText = new EditText(getActivity());
        _urlText.setHint("URL to download");
        _urlText.setSingleLine(true);
        layout.addView(_urlText);

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(createButton("Start", new StartClick()));
        // Pause, Resume and Cancel share one listener class and are told apart only by the action
        // code passed in.
        buttons.addView(createButton("Pause", new TaskClick(TaskClick.PAUSE)));
        buttons.addView(createButton("Resume", new TaskClick(TaskClick.RESUME)));
        buttons.addView(createButton("Cancel", new TaskClick(TaskClick.CANCEL)));
        layout.addView(buttons);

        _statusText = new TextView(getActivity());
        layout.addView(_statusText);
        return layout;
    }

    private Button createButton(String label, View.OnClickListener listener)
    {
        Button button = new Button(getActivity());
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Starts a download of the URL typed in; a task still running is cancelled first.
     */
    void startDownload(String urlString)
    {
        URL url;
        try
        {
            // A string with no known protocol, such as "example.com/file", throws here. The start
            // then ends with an error line, and any earlier task keeps running.
            url = new URL(urlString);
        }
        catch (MalformedURLException e)
        {
            showStatus("Invalid URL: " + urlString);
            return;
        }
        // Every task started here uses the same two cache files, so the old one is cancelled and
        // released before a new one takes its place.
        if (_task != null)
        {
            _task.cancel();
            _task.release();
        }
        File directory = MainApplication.getAppContext().getCacheDir();
        // The names are fixed, so each run reuses the same temporary and final paths in the cache
        // directory.
        File destination = new File(directory, "test_download");
        File temp = new File(directory, "test_download.tmp");
        _task = _downloadManager.createDownload(url, temp, destination, null, new ArrayList<NameValuePair>(), null, null, false, this);
        // When createDownload gives null, _task stays null, and the Pause, Resume and Cancel
        // buttons answer "No download" until a later start succeeds.
        if (_task == null)
        {
            showStatus("Could not create the download");
        }
        else
        {
            showStatus("Starting " + url);
            _task.start();
        }
    }

    @Override
    public void onTaskStarted(DpsDownloadTask downloadTask)
    {
        showStatus("Started");
    }

    @Override
    public void onTaskProgress(DpsDownloadTask downloadTask, long downloaded, long contentLength)
    {
        // For example, 512 bytes of a 2048-byte body shows "Downloaded 512 of 2048 bytes".
        // contentLength is shown exactly as the task reports it.
        showStatus("Downloaded " + downloaded + " of " + contentLength + " bytes");
    }

    @Override
    public void onTaskDone(DpsDownloadTask downloadTask, DpsDownloadTaskStatus status, Throwable error)
    {
        DpsLog.i(DpsLogCategory.TEST, "Test download done: %s", status);
        File file = downloadTask.getDownloadToFile();
        // The error message is added only when error is not null, and the size and path only when
        // the file exists. A failure whose message is "timeout" and whose file is absent gives
        // "Done: <status> (timeout)".
        showStatus("Done: " + status + (error != null ? " (" + error.getMessage() + ")" : "")
                + (file != null && file.exists() ? ", " + file.length() + " bytes in " + file : ""));
    }

    @Override
    public void onDestroy()
    {
        if (_task != null)
        {
            _task.cancel();
            _task.release();
            // Cleared so the released task is not used again by a later click.
            _task = null;
        }
        super.onDestroy();
    }

    /**
     * The task answers on its download thread: the text is set on the UI thread.
     */
    private void showStatus(final String status)
    {
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Text posted before onCreateView has built the status view is dropped.
                if (_statusText != null)
                {
                    _statusText.setText(status);
                }
            }
        });
    }

    private class StartClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startDownload(_urlText.getText().toString().trim());
        }
    }

    private class TaskClick implements View.OnClickListener
    {
        static final int PAUSE = 0;
        static final int RESUME = 1;
        static final int CANCEL = 2;

        private final int _action;

        TaskClick(int action)
        {
            _action = action;
        }

        @Override
        public void onClick(View v)
        {
            if (_task == null)
            {
                showStatus("No download");
                return;
            }
            switch (_action)
            {
                case PAUSE:
                    _task.pause();
                    // The line reports the request just made, not a state the task has confirmed.
                    showStatus("Paused");
                    break;
                case RESUME:
                    _task.resume();
                    showStatus("Resumed");
                    break;
                // The default branch handles CANCEL and any other code. Cancel neither releases
                // nor clears _task, so Pause and Resume still act on the cancelled task until
                // Start replaces it.
                default:
                    _task.cancel();
                    showStatus("Cancelled");
                    break;
            }
        }
    }
}
