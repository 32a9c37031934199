/*
 * Supplies the FragmentActivity that billing callbacks use for UI work.
 */
package com.welvanex.iab;

import androidx.fragment.app.FragmentActivity;

public interface ActivityProvider {
    FragmentActivity getFragmentActivity();
}
