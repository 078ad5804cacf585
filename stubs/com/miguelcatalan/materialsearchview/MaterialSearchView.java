// Stand-in for the outside search-bar library (package com.miguelcatalan.materialsearchview);
// not the real one. A small search bar written for this project.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A search bar holding one EditText, hidden until its menu item is tapped. Each change of the text
 * goes to the query listener's a, a search key press to its b; when b returns false the bar
 * closes. Closing clears the text, so a gets the empty query.
 */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        /** The text changed; returns whether the listener handled it. */
        boolean a(String newText);

        /** The query was submitted; returns whether the listener handled it (false closes the bar). */
        boolean b(String query);
    }

    public interface SearchViewListener {
        /** The bar was shown. */
        void a();

        /** The bar was closed. */
        void b();
    }

    private final EditText searchText;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    private String oldQuery = "";

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        searchText = new EditText(context);
        searchText.setHint("Search");
        searchText.setTextColor(Color.BLACK);
        searchText.setHintTextColor(Color.GRAY);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        searchText.setSingleLine(true);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(searchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();
                // Only a real change is reported.
                if (queryTextListener != null && !TextUtils.equals(query, oldQuery)) {
                    queryTextListener.a(query);
                }
                oldQuery = query;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            submitQuery();
            return true;
        });
        setVisibility(GONE);
    }

    private void submitQuery() {
        String query = searchText.getText().toString();
        if (TextUtils.getTrimmedLength(query) > 0) {
            if (queryTextListener == null || !queryTextListener.b(query)) {
                a();
            }
        }
    }

    /** The item's tap opens the bar. */
    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(item -> {
            showSearch();
            return true;
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        this.searchViewListener = listener;
    }

    private void showSearch() {
        if (c()) {
            return;
        }
        searchText.setText(null);
        setVisibility(VISIBLE);
        searchText.requestFocus();
        if (searchViewListener != null) {
            searchViewListener.a();
        }
    }

    /** Whether the bar is open. */
    public boolean c() {
        return getVisibility() == VISIBLE;
    }

    /** Closes the bar, clearing its text first. */
    public void a() {
        if (!c()) {
            return;
        }
        searchText.setText(null);
        searchText.clearFocus();
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.b();
        }
    }
}
