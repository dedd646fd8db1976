/*
 * Gives each screen of the main activity its own integer id; the activity uses these ids to
 * choose, tag, save and restore the fragment it shows.
 */
package com.samsung.android.app.scharm.view.activity;

public interface FragmentId {
    int FRAGMENT_SETUP_BT = 1;
    int FRAGMENT_TERMS_CONDITION = 2;
    int FRAGMENT_HOME = 3;
    int FRAGMENT_LED_NOTIFICATIONS = 4;
    int FRAGMENT_LED_NOTIFICATIONS_APP_LIST = 5;
    int FRAGMENT_SMART_LOCK = 6;
    int FRAGMENT_ABOUT_SAMSUNG_CHARM = 7;
    int FRAGMENT_CONNECTIONS = 8;
    int FRAGMENT_OPERATION_TEST_FRAGMENT = 9;
    int FRAGMENT_S_HEALTH_DEBUG_FRAGMENT = 10;
}
