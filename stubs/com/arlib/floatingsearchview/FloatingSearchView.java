// Stand-in for FloatingSearchView (com.arlib.floatingsearchview): a one-line search box; the keyboard's search/enter key reports the query, focus changes report onFocus/onFocusCleared (a focus loss while its screen is destroyed is no user's and is not reported).
package com.arlib.floatingsearchview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class FloatingSearchView extends LinearLayout {

    public interface OnSearchListener {
        /**
         * This is never called here because no suggestion list is shown. The library calls it when
         * a listed suggestion is tapped.
         */
        void onSuggestionClicked(SearchSuggestion searchSuggestion);

        void onSearchAction(String currentQuery);
    }

    public interface OnFocusChangeListener {
        void onFocus();

        void onFocusCleared();
    }

    private final EditText mSearchInput;
    private OnSearchListener mSearchListener;
    private OnFocusChangeListener mFocusListener;

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchInput = new EditText(context);
        mSearchInput.setSingleLine(true);
        mSearchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        mSearchInput.setHint(a.getText(0));
        a.recycle();
        addView(mSearchInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (mSearchListener != null) {
                    mSearchListener.onSearchAction(getQuery());
                }
                return true;
            }
        });
        mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mFocusListener == null) {
                    return;
                }
                if (hasFocus) {
                    mFocusListener.onFocus();
                } else if (!(getContext() instanceof Activity) || !((Activity) getContext()).isDestroyed()) {
                    mFocusListener.onFocusCleared();
                }
            }
        });
    }

    public void setOnSearchListener(OnSearchListener listener) {
        mSearchListener = listener;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        mFocusListener = listener;
    }

    public String getQuery() {
        return mSearchInput.getText().toString();
    }

    public void setSearchText(CharSequence text) {
        mSearchInput.setText(text);
    }

    public boolean isSearchBarFocused() {
        return mSearchInput.hasFocus();
    }

    public void clearSearchFocus() {
        mSearchInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        }
    }
}
