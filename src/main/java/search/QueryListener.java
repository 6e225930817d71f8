package search;

import androidx.appcompat.widget.SearchView;

/**
 * Receives the text of a search box. A SearchView reaches it as its OnQueryTextListener: every
 * change of the text, and a submit, hands the whole current text to onSearchTextChanged.
 */
public interface QueryListener extends SearchView.OnQueryTextListener {

    void onSearchTextChanged(String query);

    @Override
    default boolean onQueryTextChange(String newText) {
        onSearchTextChanged(newText);
        return true;
    }

    /**
     * Returns false so the SearchView still does its own submit handling (it hides the keyboard).
     */
    @Override
    default boolean onQueryTextSubmit(String query) {
        onSearchTextChanged(query);
        return false;
    }
}
