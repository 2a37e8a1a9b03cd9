/*
 * Fetches the TV guide for one id through the shared API singleton, initialising the API first if
 * needed, and returns null when the API stays unavailable or the request throws.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.util.Log;

public class TVGuideCommand implements ICommand {

      private int _id;
      
      public TVGuideCommand(int id){
    	  _id = id;
      }
      
      @Override
      public Object run() {

          TVGuide result = null;
          API api = API.getInstance();

          if (!API.isAvailable()){
             api.init();
          }

          // Checked again because init() may still leave the API unavailable.
          if (!API.isAvailable()) {
              Log.d("API is not available!");
          } else {

              try {
                  result = api.getTVGuide(_id);
              } catch (Exception e) {
                  Log.d("TVGuideCommand: " + e.getMessage());
              }

          }

          return result;
      }
  }
