/*
 * Callback reporting a sent file, or the Volley error if sending failed.
 */
package com.belravia.mast.mastapp.listeners;

import com.android.volley.VolleyError;
import com.belravia.mast.mastapp.models.PostFileModel;

public interface OnFileSendListener {
    void onFileSend(PostFileModel fileModel);
    void onFailedToSendFile(VolleyError error);
}
