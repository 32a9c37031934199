/*
 * Callback that receives parsed styles keyed by style id, as BibleStyleParser delivers them.
 */
package com.welvanex.bible_memory.bible_utilities;

import java.util.HashMap;

public interface CompleteListener {
    void onComplete(HashMap<String, HashMap<String, Object>> styles);
}
