// Stand-in for FloatingSearchView (SearchSuggestion): the suggestion type of OnSearchListener; the app never reads one.
package com.arlib.floatingsearchview.suggestions.model;

public interface SearchSuggestion {
}
