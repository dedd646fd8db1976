package com.samsung.android.app.scharm.health.debug;

/**
 *
 * [0] Generate data
 * [1] Test manager finished
 * [2] Parsing Data Finished
 * [3] DB insert finished
 * [4] Send data to SHealth
 * [5] Receive success response from SHealth
 * [6] Receive error response from SHealth
 * [7] Received the erroneous synchronization response from the SHEALTH
 * [8] Receive time out
 */
public class DebugDefines {
    /**
     * Step codes sent as arg1 of big-data sync debug messages; values 0 to 8 follow the order of
     * the sync procedure listed above.
     */
    public static final int STEP_GENERATE_DATA = 0;
    public static final int STEP_TEST_MANAGER_FINISHED = 1;
    public static final int STEP_PARSING_DATA_FINISHED = 2;
    public static final int STEP_DB_INSERT_FINISHED = 3;
    public static final int STEP_SEND_DATA_TO_SHEALTH = 4;
    public static final int STEP_RECEIVE_SYNC_SUCCESS_RESPONSE_FROM_SHEALTH = 5;
    public static final int STEP_RECEIVE_ERROR_RESPONSE_FROM_SHEALTH = 6;
    public static final int STEP_RECEIVE_SYNC_ERROR_RESPONSE_FROM_SHEALTH = 7;
    public static final int STEP_RECEIVE_TIME_OUT = 8;
}
