/*
 * Shows the exclude name patterns kept in AppSettings and lets the user add, edit and delete them.
 * Each change reads the list from settings, changes it, writes it back and sets a new adapter over
 * it, so the view shows what was just saved. Tapping a row opens its context menu with Edit and
 * Delete. Add and Edit both go through showPatternDialog, which hands the text field to a
 * PatternEditCallback when OK is pressed.
 */
package com.cylenex.autosync.app;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;

import java.util.List;

public class ExcludePatternsActivity extends BaseActivity {
    private AppSettings settings;
    private ListView listView;
    private ArrayAdapter<String> adapter;

    /**
     * Runs only on OK, with the dialog's text field; Cancel never calls it.
     */
    private static abstract class PatternEditCallback {
        abstract void onTextEntered(EditText editText);
    }

    public void doAddPattern(View view) {
        showPatternDialog(null, new PatternEditCallback() {
            @Override
            void onTextEntered(EditText editText) {
                // Trimmed blank input adds nothing.
                String text = editText.getText().toString().trim();
                if (text.length() == 0) {
                    return;
                }
                // The new pattern is appended at the end and saved before the list is redrawn.
                List<String> list = settings.getExcludePatterns();
                list.add(text);
                settings.setExcludePatterns(list);
                adapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.ttx_pattern_item, list);
                listView.setAdapter(adapter);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        boolean retval = true;
        // Menus not tied to an adapter row return false. Item id 1 edits the row and id 2 deletes
        // it, matching onCreateContextMenu.
        if (!AdapterView.AdapterContextMenuInfo.class.isInstance(item.getMenuInfo())) {
            retval = false;
        } else {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = menuInfo.position;
            switch (item.getItemId()) {
            case 1:
                editPattern(position);
                break;
            case 2:
                List<String> list = settings.getExcludePatterns();
                // Removal is by row position, which is used directly as the list index.
                list.remove(position);
                settings.setExcludePatterns(list);
                adapter = new ArrayAdapter<String>(this, R.layout.ttx_pattern_item, list);
                listView.setAdapter(adapter);
                break;
            default:
                retval = false;
            }
        }
        return retval;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_exclude_name_patterns);
        setContentView(R.layout.ttx_pattern_list);

        listView = (ListView) findViewById(R.id.patternsListView);
        TextView usageView = new TextView(this);
        int defaultMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // Vertical padding is a fixed 30 pixels; horizontal padding uses the activity margin
        // dimension.
        usageView.setPadding(defaultMargin, 30, defaultMargin, 30);
        usageView.setTextColor(0xff777777);
        usageView.setText(R.string.pattern_usage);
        // The usage hint sits below the patterns as a footer that cannot be selected.
        listView.addFooterView(usageView, null, false);
        listView.setFooterDividersEnabled(true);

        settings = AppSettings.getInstance();
        List<String> patterns = settings.getExcludePatterns();
        // The first adapter wraps an array copy; later adapters wrap the list read from settings.
        String[] list = patterns.toArray(new String[patterns.size()]);
        adapter = new ArrayAdapter<String>(this, R.layout.ttx_pattern_item, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap opens the same context menu as a long press.
                view.showContextMenu();
            }
        });
        registerForContextMenu(listView);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only rows of the list get Edit and Delete.
        if (AdapterView.AdapterContextMenuInfo.class.isInstance(menuInfo)) {
            menu.add(0, 1, 0, getString(R.string.label_edit));
            menu.add(0, 2, 0, getString(R.string.label_delete));
        }
    }

    /**
     * Opens the dialog prefilled with the pattern at position. The list and position are captured
     * when the dialog opens and used when OK is pressed.
     */
    private void editPattern(final int position) {
        final List<String> list = settings.getExcludePatterns();
        final String oldValue = list.get(position);
        PatternEditCallback callback = new PatternEditCallback() {
            @Override
            void onTextEntered(EditText editText) {
                String text = editText.getText().toString().trim();
                // Clearing the text deletes the pattern; otherwise the pattern is replaced in
                // place.
                if (text.length() == 0) {
                    list.remove(position);
                } else {
                    list.set(position, text);
                }
                settings.setExcludePatterns(list);
                adapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.ttx_pattern_item, list);
                listView.setAdapter(adapter);
            }
        };
        showPatternDialog(oldValue, callback);
    }

    private void showPatternDialog(String oldValue, PatternEditCallback callback) {
        final PatternEditCallback finalCallback = callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View inflatedView = inflater.inflate(R.layout.ttx_pattern_edit, null);
        final EditText patternEdit = (EditText) inflatedView.findViewById(R.id.patternEdit);
        builder.setView(inflatedView);
        builder.setTitle(R.string.label_name_pattern);
        // Add passes null, which leaves the field empty.
        if (oldValue != null) {
            patternEdit.setText(oldValue);
        }
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finalCallback.onTextEntered(patternEdit);
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        // The soft keyboard is forced visible once the field gets focus.
        patternEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }
}
