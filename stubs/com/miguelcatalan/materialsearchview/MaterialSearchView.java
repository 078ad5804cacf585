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
 * goes to the query listener's onQueryTextChange, a search key press to its onQueryTextSubmit;
 * when that returns false the bar closes. Closing clears the text, so onQueryTextChange gets the
 * empty query.
 */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        /** The text changed; returns whether the listener handled it. */
        boolean onQueryTextChange(String newText);

        /** The query was submitted; returns whether the listener handled it (false closes the bar). */
        boolean onQueryTextSubmit(String query);
    }

    public interface SearchViewListener {
        /** The bar was shown. */
        void onSearchViewShown();

        /** The bar was closed. */
        void onSearchViewClosed();
    }

    private final EditText searchText;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    private String oldQuery = "";

    public MaterialSearchView(Context context, AttributeSet attrs) {
        // Only a bare EditText is built in this stub, while the real view inflates a bar with
        // back, clear and voice buttons and a suggestion list.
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
                    queryTextListener.onQueryTextChange(query);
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
            if (queryTextListener == null || !queryTextListener.onQueryTextSubmit(query)) {
                closeSearch();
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

    /**
     * The bar appears at once in this stub, while the real view's showSearch() animates the reveal
     * by default.
     */
    private void showSearch() {
        if (isSearchOpen()) {
            return;
        }
        searchText.setText(null);
        setVisibility(VISIBLE);
        searchText.requestFocus();
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    /** Whether the bar is open. */
    public boolean isSearchOpen() {
        return getVisibility() == VISIBLE;
    }

    /** Closes the bar, clearing its text first. */
    public void closeSearch() {
        if (!isSearchOpen()) {
            return;
        }
        searchText.setText(null);
        searchText.clearFocus();
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }
}
