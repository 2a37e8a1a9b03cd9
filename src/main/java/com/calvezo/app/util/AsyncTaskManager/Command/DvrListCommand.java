/*
 * Fetches the DVR list from the API for a logged-in session, initializing the API first when
 * needed, and returns the array or null.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.util.Log;

public class DvrListCommand implements ICommand {

    @Override
    public Object run() {

        Dvr[] result = null;
        API api = API.getInstance();

        // init runs only when the API is unavailable; both conditions are checked again
        // afterwards.
        if (!API.isAvailable()) {
            api.init();
        }

        // null when the API stays unavailable, nobody is logged in or the request throws.
        if (!API.isAvailable() || !api.isLoggedIn()) {
            Log.d("API is not available or the user is not logged in!");
        } else {

            try {
                // The array comes straight from API.getDvrList; an exception is logged and leaves
                // the result null.
                result = api.getDvrList();
            } catch (Exception e) {
                Log.d("DvrListCommand: " + e.getMessage());
            }

        }

        return result;
    }
}
