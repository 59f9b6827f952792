// Stand-in for SwipeRevealLayout's ViewBinderHelper (not served): keeps each row's open or closed
// state by a key, so a recycled layout shows the state of the item it now holds, optionally closes
// the other rows when one opens, and saves and restores the states in a Bundle.
package com.chauthai.swipereveallayout;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

    private static final String BUNDLE_KEY = "ViewBinderHelper_opened";

    private final Set<String> openedKeys = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(final SwipeRevealLayout layout, final String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.onStateChanged = null;
        if (openedKeys.contains(id)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.onStateChanged = new SwipeRevealLayout.OnStateChanged() {
            @Override
            public void onStateChanged(SwipeRevealLayout changed, boolean opened) {
                if (!opened) {
                    openedKeys.remove(id);
                    return;
                }
                if (openOnlyOne) {
                    for (String key : new ArrayList<>(openedKeys)) {
                        SwipeRevealLayout other = layouts.get(key);
                        if (other != null && other != changed) {
                            other.close(true);
                        }
                    }
                    openedKeys.clear();
                }
                openedKeys.add(id);
            }
        };
    }

    public void saveStates(Bundle outState) {
        outState.putStringArrayList(BUNDLE_KEY, new ArrayList<>(openedKeys));
    }

    public void restoreStates(Bundle inState) {
        ArrayList<String> keys = inState == null ? null : inState.getStringArrayList(BUNDLE_KEY);
        if (keys != null) {
            openedKeys.clear();
            openedKeys.addAll(keys);
        }
    }
}
