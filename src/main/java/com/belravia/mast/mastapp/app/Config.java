package com.belravia.mast.mastapp.app;

public class Config {

    /* The page the WebView opens: the start page, or the link a push brought */
    public static String tmpURL;

}
