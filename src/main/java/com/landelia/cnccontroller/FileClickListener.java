package com.landelia.cnccontroller;

import android.view.View;
import android.widget.TextView;

/**
 * Click on one row of the SD card file list: picks that file for RUN and RESUME, shows its name
 * and closes the file dialog.
 */
public class FileClickListener implements View.OnClickListener {
    public MainActivity.FileListAdapter adapter;
    public int position;

    public FileClickListener(MainActivity.FileListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) adapter.inflater.getContext();
        activity.selectedFile = adapter.fileNames.get(position);
        ((TextView) activity.findViewById(R.id.fileName)).setText(activity.selectedFile);
        activity.fileDialog.dialog.cancel();
    }
}
