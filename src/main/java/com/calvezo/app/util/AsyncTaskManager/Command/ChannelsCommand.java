/*
 * Fetches the channel groups from the API, initializing it first when needed, and returns the list
 * or null.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.api.util.Log;

import java.util.List;

public class ChannelsCommand implements ICommand {

    @Override
    public Object run() {

        List<Group> result = null;
        API api = API.getInstance();

        // init is called only when the API reports itself unavailable, and availability is checked
        // again before fetching.
        if (!API.isAvailable()) {
            api.init();
        }

        // null when the API stays unavailable or the request throws.
        if (!API.isAvailable()) {
            Log.d("API is not available!");
        } else {

            try {
                result = api.getGroups();
            } catch (Exception e) {
                // Logged, not thrown, so AsyncTaskManager passes a null result to its listener.
                Log.d("ChannelsCommand: " + e.getMessage());
            }

        }

        return result;
    }
}
