/*
 * Message codes and Bundle keys shared by GoogleDriveAuthentication and the Drive service. The
 * activity sends codes 1001 to 1003 to the service, its handler accepts 1005, and AUTH_RESULT
 * carries AUTH_RESULT_OK or AUTH_RESULT_REFUSE.
 */
package com.teltario.service.cloudstorage.googleDrive;

public class GoogleDriveUtils {
    public final static String AUTH_INTENT = "auth_intent";
    public final static String MESSENGER = "messenger";
    public final static int AUTH_RESPONSE_MESSENGER = 1001;
    public final static int AUTH_RESPONSE_RESULT = 1002;
    public final static int AUTH_RESPONSE_ACTIVITY_DESTROY = 1003;
    public final static int AUTH_REQUEST_START_INTENT = 1005;
    public final static String AUTH_RESULT = "auth_result";
    public final static String ACCOUNT_NAME = "account_name";
    public final static String TASK_ID = "task_id";
    public final static int AUTH_RESULT_OK = 1;
    public final static int AUTH_RESULT_REFUSE = 2;
    public final static int AUTH_RESPONSE_HAS_AUTH = 1004;
}
