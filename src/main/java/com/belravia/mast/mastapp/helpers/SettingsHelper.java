/*
 * Stores a file name, file content and a notifications flag in one private SharedPreferences file
 * through a single lazily created instance. Every setter reuses the editor opened by the
 * constructor and calls apply, so writes are queued asynchronously.
 */
package com.belravia.mast.mastapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsHelper {

    private static SettingsHelper instance;
    private static SharedPreferences settings;
    private static SharedPreferences.Editor editor;

    private SettingsHelper(Context context){
        settings = context.getSharedPreferences("Gaash", Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    /**
     * Only the first call's context opens the preferences; later calls return the existing
     * instance and ignore their argument.
     */
    public static SettingsHelper getInstance(Context context){
        if(instance == null){
            instance = new SettingsHelper(context);
        }
        return instance;
    }

    public String getFileName(){
        return settings.getString("fileName", "");
    }
    public void setFileName(String name){
        editor.putString("fileName", name);
        editor.apply();
    }

    public String getFileContent(){
        return settings.getString("fileContent", "");
    }
    public void setFileContent(String content){
        editor.putString("fileContent", content);
        editor.apply();
    }

    public boolean isNotifications(){
        // Notifications count as enabled until set otherwise.
        return settings.getBoolean("isNotifications", true);
    }
    public void setIsNotifications(boolean b){
        editor.putBoolean("isNotifications", b);
        editor.apply();
    }

}
