package com.cylenex.autosync.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cylenex.drivesync.R;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The folder names of DirChooser's list. Folders in the used set (lower-case names), which other
 * folder pairs already sync, are dimmed.
 */
public class FileListAdapter extends ArrayAdapter<String> {
    private final Set<String> usedFolders;

    public FileListAdapter(Context context, int layoutId, List<String> folderNames, Set<String> usedFolders) {
        super(context, layoutId, R.id.fileName, folderNames);
        this.usedFolders = usedFolders;
    }

    public String getFolderName(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setAlpha(usedFolders.contains(getFolderName(position).toLowerCase(Locale.getDefault())) ? 0.5f : 1f);
        return view;
    }
}
