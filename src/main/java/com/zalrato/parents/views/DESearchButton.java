/*
 * A compound search control that switches between a search button and an inline search bar
 * inflated from view_search_button, and passes submissions and cancellations to one
 * SearchListener. onFinishInflate inflates the layout and, only when the context is an Activity,
 * wires the child views in doInitControls. Every method that touches searchBar, searchButton or
 * searchField relies on that wiring. Whether the search is open is simply the bar's visibility,
 * which isSearchActive reads and which save and load carry in a JSON object together with the
 * field text.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEFontUtil;
import com.zalrato.parents.R;

import org.json.JSONObject;

public class DESearchButton extends LinearLayout {

    private View searchBar;
    private Button searchButton;
    private DEEditText searchField;

    /**
     * Optional; each callback checks it for null, so events with no listener set are dropped.
     */
    private SearchListener listener = null;
    /**
     * Font name and color are read from XML attributes in the two attribute constructors and
     * applied to the field in doInitControls; the context-only constructor leaves both null.
     */
    private String fontName;
    private String fontColor;

    public DESearchButton(Context context)
    {
        super(context);
    }

    public DESearchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontName = DEFontUtil.getFontAttribute(context, attrs);
        fontColor = DEFontUtil.getColorAttribute(context, attrs);
    }

    public DESearchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fontName = DEFontUtil.getFontAttribute(context, attrs);
        fontColor = DEFontUtil.getColorAttribute(context, attrs);
    }

    public void setSearchListener(SearchListener listener){
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        if (context == null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        inflater.inflate(R.layout.view_search_button, this);
        // The child views are looked up and given listeners only here, so with a non-Activity
        // context the search fields stay null.
        if (context instanceof Activity) {
            doInitControls();
        }
    }

    public void activateSearch(){
        activateSearch(true);
    }

    /**
     * Shows the bar in place of the button and focuses the field; the soft keyboard is requested
     * only when focus is true, so setSearchText can restore a search without popping the keyboard
     * up.
     */
    private void activateSearch(boolean focus){
        searchBar.setVisibility(VISIBLE);
        searchButton.setVisibility(GONE);
        searchField.requestFocus();
        if(focus) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void doInitControls() {
        Context context = getContext();
        searchButton = (Button) findViewById(R.id.comp_search_button);
        searchBar = findViewById(R.id.comp_search_bar);
        searchField = (DEEditText) findViewById(R.id.comp_search_field);

        Button buttonCancel = (Button) findViewById(R.id.comp_search_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancelSearch();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activateSearch();
            }
        });

        // Any editor action, whatever its actionId, hides the keyboard, passes the current text to
        // onSearch and returns true to consume the action; the bar stays open with its text.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView searchField, int actionId, KeyEvent event) {
                String searchString = searchField.getText().toString();

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(DESearchButton.this.searchField.getWindowToken(), 0);

                if (listener != null) {
                    listener.onSearch(searchString);
                }
                return true;
            }
        });

        // When the field reports the keyboard was hidden, the whole search is cancelled, which
        // clears the text and calls onCancelSearch.
        searchField.setKeyboardHideListener(new DEEditText.KeyboardHideListener() {
            @Override
            public void onHideKeyboard() {
                cancelSearch();
            }
        });

        DEFontUtil.applyFont(searchField, fontName);
        DEFontUtil.applyColor(searchField, fontColor);
    }

    /**
     * Resets the view to the button state and clears the text without notifying the listener;
     * cancelSearch adds keyboard hiding and the onCancelSearch call.
     */
    public void hideSearchField(){
        searchBar.setVisibility(GONE);
        searchButton.setVisibility(VISIBLE);
        searchField.setText("");
    }

    public void cancelSearch() {
        Context context = getContext();

        hideSearchField();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        if(listener != null) {
            listener.onCancelSearch();
        }
    }

    public boolean isSearchActive() {
        return (searchBar.getVisibility() == VISIBLE);
    }

    public String getSearchText() {
        return searchField.getText().toString();
    }

    public void setSearchText(String text) {
        searchField.setText(text);
        activateSearch(false);
    }

    /**
     * For example, an open bar holding "ana" saves as {"isSearchActive":true,"searchText":"ana"}.
     */
    public JSONObject save() throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("isSearchActive", this.isSearchActive());
        obj.put("searchText", this.getSearchText());
        return obj;
    }

    /**
     * Restores a saved state: an active search gets its text back with the bar open and no
     * keyboard, while an inactive one goes through cancelSearch, which does call onCancelSearch on
     * the listener.
     */
    public void load(JSONObject obj) throws Exception {
        JSONSafe jObj = new JSONSafe(obj);

        if (jObj.getBoolean("isSearchActive")) {
            setSearchText(jObj.getString("searchText"));
        } else {
            cancelSearch();
        }
    }

    //Listener

    public interface SearchListener {
        void onCancelSearch();

        void onSearch(String searchText);
    }
}
