package com.belravia.mast.mastapp.interfaces;

import com.belravia.mast.mastapp.listeners.OnFileSendListener;
import com.belravia.mast.mastapp.models.PostFileModel;

public interface IServerDatabase {
    /**
     * The result is reported only through the listener: the sent model on success, a Volley error
     * on failure.
     */
    void sendFile(PostFileModel fileModel, OnFileSendListener onFileSendListener);
    /* Implement IServerDatabase to provide a custom server database service */
}
