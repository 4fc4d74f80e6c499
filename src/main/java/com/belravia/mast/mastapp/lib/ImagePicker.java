package com.belravia.mast.mastapp.lib;

import android.content.Context;
import android.content.Intent;

public class ImagePicker {

    private static ImagePicker instance;

    private ImagePicker() {
    }

    public static ImagePicker getInstance(Context context) {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    /**
     * Picks one or more images; they come back to onActivityResult as the data Uri or ClipData.
     */
    public Intent getPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return intent;
    }

}
