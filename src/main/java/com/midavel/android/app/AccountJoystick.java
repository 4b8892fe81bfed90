package com.midavel.android.app;

public class AccountJoystick {
    // true while a portal page is open
    public static boolean onPage = false;
}
