/*
 * Asks the API to record a programme on a channel from a start time, returning true when addToDvr
 * reports success and false otherwise.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;
import com.calvezo.app.api.util.Log;

public class RecordCommand implements ICommand {

    private int _channelId;
    private String _programme;
    private long _startdatetime;

    public RecordCommand(int channelId, String programme, long startdatetime) {
        _channelId = channelId;
        _programme = programme;
        _startdatetime = startdatetime;
    }

    @Override
    public Object run() {

        // Starts false, so an unavailable API or a thrown exception both give false; the value is
        // returned boxed as a Boolean.
        boolean result = false;
        API api = API.getInstance();

        if (!API.isAvailable()) {
            api.init();
        }

        // Unlike DvrListCommand, no login check is made before the request.
        if (!API.isAvailable()) {
            Log.d("API is not available!");
        } else {

            try {
                result = api.addToDvr(_channelId, _programme, _startdatetime);
            } catch (Exception e) {
                Log.d("RecordCommand: " + e.getMessage());
            }

        }

        return result;
    }
}
