package com.welvanex.search_bar;

/**
 * Receives the search bar's text changes and cancel events.
 */
public interface SearchBarListener {
        void onSearchTextChange(String text);

        void onSearchCanceled();

    }
