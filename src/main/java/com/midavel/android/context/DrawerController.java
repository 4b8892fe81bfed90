package com.midavel.android.context;

/**
 * Allows or stops opening the side menu.
 */
public class DrawerController {
    private boolean locked = false;

    public void lockDrawers() {
        locked = true;
    }

    public void unlockDrawers() {
        locked = false;
    }

    public boolean isLocked() {
        return locked;
    }
}
