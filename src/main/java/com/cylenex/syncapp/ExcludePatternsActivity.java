/*
 * Screen for viewing and editing the list of exclude patterns kept in AppSettings. Tapping a row,
 * or choosing Edit from its long-press menu, opens a text dialog on that pattern; Delete removes
 * it, and the add button opens the same dialog empty. Each change reads the list from settings,
 * modifies it, writes it back with setExcludePatterns and installs a new adapter, so the list
 * shows the saved state.
 */
package com.cylenex.syncapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;

import java.util.List;

public class ExcludePatternsActivity extends BaseActivity {
    AppSettings settings;
    ListView patternListView;
    ArrayAdapter<String> patternAdapter;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pattern_list);
        patternListView = (ListView) findViewById(R.id.patternsListView);

        // The usage hint is a non-selectable footer after the items, so item positions still match
        // list indexes.
        TextView footer = new TextView(this);
        footer.setPadding(10, 40, 10, 30);
        footer.setTextColor(0xff777777);
        footer.setText(R.string.pattern_usage);
        patternListView.addFooterView(footer, null, false);
        patternListView.setFooterDividersEnabled(true);

        settings = AppSettings.getInstance();
        List<String> patterns = settings.getExcludePatterns();
        // The first adapter works on an array copy; later adapters wrap the list that was just
        // saved.
        String[] patternList = patterns.toArray(new String[patterns.size()]);
        patternAdapter = new ArrayAdapter<String>(this, R.layout.pattern_item, patternList);
        patternListView.setAdapter(patternAdapter);
        patternListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editPattern(position);
            }
        });

        registerForContextMenu(patternListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only rows of the adapter get the menu. Ids 1 (edit) and 2 (delete) are matched in
        // onContextItemSelected.
        if (!AdapterView.AdapterContextMenuInfo.class.isInstance(menuInfo)) return;
        menu.add(0, 1, 0, getString(R.string.label_edit));
        menu.add(0, 2, 0, getString(R.string.label_delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info;
        // Without adapter menu info there is no row position, so the item is reported as not
        // handled.
        if (!AdapterView.AdapterContextMenuInfo.class.isInstance(item.getMenuInfo())) return false;
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        switch (item.getItemId()) {
            case 1:
                editPattern(position);
                return true;
            case 2:
                // Example: patterns [a, b, c] with position 1 deleted become [a, c], which is
                // saved and then shown.
                List<String> patterns = settings.getExcludePatterns();
                patterns.remove(position);
                settings.setExcludePatterns(patterns);
                patternAdapter = new ArrayAdapter<String>(this, R.layout.pattern_item, patterns);
                patternListView.setAdapter(patternAdapter);
                return true;
        }
        return false;
    }

    /**
     * Shared by edit and add. A non-null text pre-fills the field, and only OK calls the callback;
     * Cancel leaves settings untouched.
     */
    private void showPatternDialog(String text, final PatternEditListener callback) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(ExcludePatternsActivity.this);
        View newDirView = inflater.inflate(R.layout.pattern_edit, null);
        final EditText patternEdit = (EditText) newDirView.findViewById(R.id.patternEdit);
        dialogBuilder.setView(newDirView);
        if (text != null) patternEdit.setText(text);
        dialogBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.onPatternEntered(patternEdit);
            }
        });
        dialogBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled
            }
        });
        dialogBuilder.show();
    }

    private void editPattern(final int position) {
        // The list is read when the dialog opens and written back on OK, so position refers to
        // that snapshot.
        final List<String> patterns = settings.getExcludePatterns();
        showPatternDialog(patterns.get(position), new PatternEditListener() {
            @Override
            void onPatternEntered(EditText patternEdit) {
                String pattern = patternEdit.getText().toString().trim();
                // Blank input deletes the pattern instead of saving an empty entry; otherwise the
                // trimmed text replaces it at the same position.
                if (pattern.length() == 0) {
                    patterns.remove(position);
                }
                else {
                    patterns.set(position, pattern);
                }
                settings.setExcludePatterns(patterns);
                patternAdapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.pattern_item, patterns);
                patternListView.setAdapter(patternAdapter);
            }
        });
    }

    public void doAddPattern(View v) {
        showPatternDialog(null, new PatternEditListener() {
            @Override
            void onPatternEntered(EditText patternEdit) {
                String newPattern = patternEdit.getText().toString().trim();
                // Blank input is ignored. Duplicates are not checked, so the same pattern can be
                // added twice.
                if (newPattern.length() == 0) return;
                final List<String> patterns = settings.getExcludePatterns();
                patterns.add(newPattern);
                settings.setExcludePatterns(patterns);
                patternAdapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.pattern_item, patterns);
                patternListView.setAdapter(patternAdapter);
            }
        });
    }
}
