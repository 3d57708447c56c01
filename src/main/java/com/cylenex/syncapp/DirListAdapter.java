package com.cylenex.syncapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylenex.drivesync.R;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The folder names of DirChooser's list, each with the icon and summary the chooser gives it.
 * Folders in the disabled set (lower-case names), which other folder pairs already sync, are
 * dimmed.
 */
public class DirListAdapter extends ArrayAdapter<String> {
    private final DirChooser chooser;
    private final Set<String> disabledFolders;

    public DirListAdapter(DirChooser chooser, int layoutId, List<String> names, Set<String> disabledFolders) {
        super(chooser, layoutId, R.id.fileName, names);
        this.chooser = chooser;
        this.disabledFolders = disabledFolders;
    }

    public String getName(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        String name = getName(position);
        ((ImageView) view.findViewById(R.id.fileIcon)).setImageResource(chooser.getFolderIcon(name));
        TextView summary = view.findViewById(R.id.fileSummary);
        String summaryText = chooser.getFolderSummary(name);
        summary.setText(summaryText);
        summary.setVisibility(summaryText == null || summaryText.isEmpty() ? View.GONE : View.VISIBLE);
        view.setAlpha(disabledFolders.contains(name.toLowerCase(Locale.getDefault())) ? 0.5f : 1f);
        return view;
    }
}
