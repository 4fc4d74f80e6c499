/*
 * Builds the file-upload endpoint URL from a fixed host and API path.
 */
package com.belravia.mast.mastapp.constants;

public class Api {

    private static final String HOST = "https://files-host.example/";
    private static final String HOST_API = HOST + "Api/";
    public static final String POST_FILE = HOST_API + "Files/PostFile/";

}
