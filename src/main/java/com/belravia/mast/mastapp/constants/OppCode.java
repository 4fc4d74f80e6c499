package com.belravia.mast.mastapp.constants;

public enum OppCode {
    OPEN_GALLERY,
    OPEN_CAMERA,
    REQUEST_LOCATION,
    CREATE_FILE,
    SEND_FILE,
    TO_EXTERNAL_LINK,
    TAKE_FINGERPRINT,
    SHOW_PHONE_INFO,
    /**
     enables notifications for the app side
     */
    ENABLE_NOTIFICATIONS,

    /**
     disable notifications for the app side
     */
    DISABLE_NOTIFICATIONS,

    SCAN_BARCODE
}
