/*
 * Renders the chooser's entries in the file-row layout. The base adapter fills each row's name
 * with the entry's text, and a StorageVolume row then shows the volume's description as its name
 * and its path in the summary line.
 */
package com.cylenex.autosync.dirchooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cylenex.autosync.util.StorageVolume;
import com.cylenex.drivesync.R;

import java.util.List;

/**
 * The list of storage volumes shown at the root of the local folder chooser: the volume's name
 * with its path below.
 */
public class DirectoryAdapter extends ArrayAdapter<Object> {
    public DirectoryAdapter(Context context, List<Object> entries) {
        super(context, R.layout.ttx_file_view, R.id.fileName, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Object entry = getItem(position);
        TextView summary = view.findViewById(R.id.fileSummary);
        if (entry instanceof StorageVolume) {
            StorageVolume volume = (StorageVolume) entry;
            ((TextView) view.findViewById(R.id.fileName)).setText(volume.getDescription(getContext()));
            summary.setText(volume.getPath());
            summary.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so a row that last showed a volume must have its summary hidden
            // again for any other entry.
            summary.setVisibility(View.GONE);
        }
        return view;
    }
}
