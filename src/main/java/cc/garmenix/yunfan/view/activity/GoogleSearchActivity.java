/*
 * Builds a search screen whose text box either opens a typed URL directly or sends the text to a
 * Google search, keeping each distinct query in a SQLite table that is shown as a history list.
 * onCreate lays out the screen, can fill up to eight hot-search chips from a comma-separated
 * intent extra, and wires the keyboard search action, the Enter key, the cancel/search button, a
 * chip and a history row to performSearch. performSearch records the trimmed query through
 * hasSearchRecord and saveSearchRecord before it launches a view intent, and loadSearchHistory
 * rebuilds the list adapter from the table. searchDb is created partway through onCreate, so the
 * database methods need that step to have run first.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.db.SearchRecordHelper;
import cc.garmenix.yunfan.view.activity.helper.SearchRecordListView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleSearchActivity extends VpnBaseActivity {

    private EditText searchEdit;
    private TextView tipView;
    /**
     * Each operation asks this helper for a database; the two write methods close the handle they
     * get, while the read paths leave theirs open.
     */
    private SearchRecordHelper searchDb;
    /**
     * Holds only the most recent writable handle, and each write reopens it, so nothing should
     * count on it staying open between calls.
     */
    private SQLiteDatabase database;
    /**
     * Declared as BaseAdapter, but its only assignment stores a SimpleCursorAdapter, and the cast
     * in loadSearchHistory depends on that.
     */
    private BaseAdapter historyAdapter;
    private SearchRecordListView historyList;
    private ImageView deleteButton;
    private ImageView clearHistoryButton;
    private TextView cancelButton;

    // Remove history
    private void clearSearchHistory() {
        // Deletes the rows but keeps the table, so later inserts and the history query still work;
        // callers refresh the list themselves, as the clear button does with loadSearchHistory.
        database = searchDb.getWritableDatabase();
        database.execSQL("delete from searchrecords");
        database.close();
    }

    private void showHotSearches(String todayhot) {

        // split drops trailing empty strings, so input made only of commas gives an empty array
        // and hides the layout, while any other non-empty text gives at least one word.
        String[] hots = todayhot.split(",");
        LinearLayout hotLayout = (LinearLayout)findViewById(R.id.googlesearch_hot_layout);
        if (hots.length > 0 && null != todayhot && !"".equals(todayhot)){
            hotLayout.setVisibility(View.VISIBLE);
        } else {
            hotLayout.setVisibility(View.GONE);
        }

        int[] hot_bgs= new int[] {R.drawable.googlehotsearch_bk1, R.drawable.googlehotsearch_bk2, R.drawable.googlehotsearch_bk3, R.drawable.googlehotsearch_bk4};
        LinearLayout[] hotLineLayout = new LinearLayout[] {
                (LinearLayout)findViewById(R.id.googlesearch_layout_line1),
                (LinearLayout)findViewById(R.id.googlesearch_layout_line2),
                (LinearLayout)findViewById(R.id.googlesearch_layout_line3),
                (LinearLayout)findViewById(R.id.googlesearch_layout_line4)};
        TextView[] hotTextView = new TextView[] {
                (TextView)findViewById(R.id.googlesearch_hot1),
                (TextView)findViewById(R.id.googlesearch_hot2),
                (TextView)findViewById(R.id.googlesearch_hot3),
                (TextView)findViewById(R.id.googlesearch_hot4),
                (TextView)findViewById(R.id.googlesearch_hot5),
                (TextView)findViewById(R.id.googlesearch_hot6),
                (TextView)findViewById(R.id.googlesearch_hot7),
                (TextView)findViewById(R.id.googlesearch_hot8)};

        // Word i goes to chip i, row i/2 and background i%4; nothing here hides a row or chip, it
        // only makes visible those that the words reach.
        for (int i = 0; i < hots.length; i++) {
            if (i >= hotTextView.length)  //至多只支持8个热搜词
                break;

            hotLineLayout[i/2].setVisibility(View.VISIBLE);
            hotTextView[i].setVisibility(View.VISIBLE);
            hotTextView[i].setText(hots[i]);
            hotTextView[i].setBackgroundResource(hot_bgs[i%hot_bgs.length]);
            // Copied into a final local so that each anonymous listener captures its own word
            // rather than the loop index.
            final String hotword = hots[i];
            hotTextView[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEdit.setText(hotword);
                    searchEdit.setSelection(searchEdit.getText().length());
                    performSearch();
                }
            });

            // With an odd count the spare chip in the last row is made invisible, which keeps its
            // space. For example, "a,b,c" fills chips 0 to 2, shows rows 0 and 1, and hides chip
            // 3.
            if (i == (hots.length-1) && hots.length % 2 == 1 && i+1 < hotTextView.length) {
                hotTextView[i+1].setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Must run after setContentView, because it fills the view fields that the onCreate listeners
     * use; showHotSearches runs earlier but touches searchEdit only inside click listeners, which
     * fire later.
     */
    private void initViews() {
        searchEdit     = (EditText)       findViewById(R.id.googlesearch_layout_edittext);
        tipView        = (TextView)       findViewById(R.id.googlesearch_tv_tip);
        historyList    = (SearchRecordListView) findViewById(R.id.googlesearch_history_listView);
        clearHistoryButton = (ImageView)  findViewById(R.id.googlesearch_clearhistory_img);
        deleteButton   = (ImageView)      findViewById(R.id.googlesearch_layout_del_button);
        cancelButton   = (TextView)       findViewById(R.id.googlesearch_layout_cancel);

        ImageButton backButton = (ImageButton) findViewById(R.id.toolbar_title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title_name);
        toolbar_title.setText(R.string.googlesearch_search);

        historyList.setSelector(R.drawable.searchrecord_selector);
    }

    /**
     * The name is bound as a parameter, so quotes or other SQL characters in a query are stored
     * exactly as typed.
     */
    private void saveSearchRecord(String nameString) {
        database = searchDb.getWritableDatabase();
        database.execSQL("insert into searchrecords(name) values(?)", new Object[] {nameString});
        database.close();
    }

    /**
     * The trimmed text is what gets recorded, but the untrimmed text is what gets matched and
     * searched; an empty box records an empty string once and then searches with an empty query.
     */
    private void performSearch() {
        if (!hasSearchRecord(searchEdit.getText().toString().trim())) {
            saveSearchRecord(searchEdit.getText().toString().trim());
        }

        Uri uri;

        String sUrl = searchEdit.getText().toString();

        if (null != sUrl) {
            Pattern p = Pattern.compile("[a-zA-Z]+://[^\\s]*");
            Matcher m = p.matcher(sUrl);
            // Text of the form letters, "://", then no whitespace is opened directly. Anything
            // else is encoded and appended to a Google search URL.
            if (!m.matches()) {
                // Uri.encode percent-escapes spaces and reserved characters so the text stays a
                // single query parameter; for example, "a b&c" becomes "a%20b%26c".
                sUrl = "http://www.google.com/search?hl=zh-CN&q="+Uri.encode(sUrl);
            }
        } else {
            sUrl = "http://www.google.com";
        }

        uri = Uri.parse(sUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Whichever app handles ACTION_VIEW for the URI takes over; this screen is not finished
        // and stays behind it.
        startActivity(intent);
    }

    /**
     * Wraps name in % so that the LIKE filter matches it anywhere in a row. Every caller shown
     * passes "", which gives "%%" and lists every non-null name, newest id first.
     */
    private void loadSearchHistory(String name) {
        SQLiteDatabase db = searchDb.getReadableDatabase();
        // The id column is aliased to _id because SimpleCursorAdapter requires a column with that
        // name.
        Cursor cursor = db.rawQuery("select id as _id,name from searchrecords where name like ? order by id desc ", new String[] {"%" + name + "%"});

        // Every call replaces the adapter together with its cursor, and closes the old cursor.
        if (historyAdapter != null) {
            ((SimpleCursorAdapter) historyAdapter).getCursor().close();
        }
        // FLAG_REGISTER_CONTENT_OBSERVER lets the adapter requery when its cursor reports a
        // content change.
        historyAdapter = new SimpleCursorAdapter(this,
                R.layout.googlesearchrecord_layout,
                cursor,
                new String[] {"name"},
                new int[] {R.id.googlesearch_layout_text1},
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        historyList.setAdapter(historyAdapter);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Exact equality on the name column; moveToNext is true when at least one row matches, and the
     * cursor is closed on both paths.
     */
    private boolean hasSearchRecord(String nameString) {
        SQLiteDatabase db = searchDb.getReadableDatabase();
        Cursor cursor = db.rawQuery("select id as _id,name from searchrecords where name =?", new String[] {nameString});
        if (cursor.moveToNext()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.googlesearch);
        initToolbar();

        String todayhot = getIntent().getStringExtra("googletodayhot");
        if (null != todayhot && !"".equals(todayhot)) {
            showHotSearches(todayhot);
        }

        initViews();

        // Prefills the box with the first hot word and switches the button label to search only
        // when that word is non-empty; for example, ",x" leaves the first word "" and the label
        // unchanged.
        if (null != todayhot && !todayhot.equals("")) {
            String[] hots = todayhot.split(",");
            searchEdit.setText(hots[0]);
            if (hots[0].length() > 0) {
                cancelButton.setText(R.string.googlesearch_search);
            }
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty box the button acts as cancel: it hides the keyboard, then closes
                // the screen. Otherwise it searches.
                if (searchEdit.length() == 0) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    GoogleSearchActivity.this.finish();
                } else {
                    performSearch();
                }
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is consumed; returning false leaves every other
                // action to its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        searchEdit.setSelection(searchEdit.getText().length()); //Set cursor position at the end of the text

        searchDb = new SearchRecordHelper(this);

        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchHistory();
                loadSearchHistory("");
            }
        });

        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checking for ACTION_DOWN stops one Enter press, which also delivers ACTION_UP,
                // from searching twice.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        // Search information listener
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both branches set the same tip, and only the button label depends on the trimmed
                // text, so a box holding only spaces still shows cancel.
                if (s.toString().trim().length() == 0) {
                    tipView.setText(R.string.googlesearch_history);
                    cancelButton.setText(R.string.googlesearch_cancel);
                } else {
                    tipView.setText(R.string.googlesearch_history);
                    cancelButton.setText(R.string.googlesearch_search);
                }
                // The list reloads unfiltered on every edit, whatever the box now holds.
                loadSearchHistory("");
            }
        });

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the word from the row's own view rather than from the cursor, so the
                // search uses exactly what the row displays.
                String nameString = ((TextView)view.findViewById(R.id.googlesearch_layout_text1)).getText().toString();
                searchEdit.setText(nameString);
                searchEdit.setSelection(searchEdit.getText().length());
                performSearch();
            }
        });

        // Load search history
        loadSearchHistory("");
    }
}
