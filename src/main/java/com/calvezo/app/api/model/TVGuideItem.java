/*
 * Holds one programme entry of the TV guide and formats its times for display. The full
 * constructor shifts the server start and end timestamps, in seconds, by Session's offset. It then
 * derives the day of month and weekday names from the shifted start, using the device's default
 * calendar and time zone. These derived fields are computed once and are not refreshed by
 * setStartdatetime. The no-argument constructor leaves numbers zero and strings null; TVGuide
 * returns such an item for a missing id.
 */
package com.calvezo.app.api.model;

import java.util.Calendar;
import java.util.Date;

public class TVGuideItem {
    private int _id;
    private int _channel_id;
    private int _rating;
    private int _date_of_month;
    private long _startdatetime;
    private long _enddatetime;
    private String _programme;
    private String _duration;
    private String _programme_name;
    private String _programme_name_cropped;
    private String _programme_description;
    private String _programme_category;
    private String _channel_category;
    private String _date_of_week;
    private String _short_date_of_week;
    /**
     * Indexed by Calendar.DAY_OF_WEEK, from Sunday = 1 to Saturday = 7; index 0 stays null.
     */
    private String[] _weekdayNames = new String[8];
    private boolean _allow_dvr;
    private boolean _user_logged;
    private boolean _expanded;
    private boolean _separator;
    private boolean _active;

    public TVGuideItem() {
        this.initWeekdayNames();
    }
    
    public TVGuideItem( int        id,
                            int        channelId,
                            int        rating,
                            long       startDatetime, 
                            long       endDatetime,
                            String     programme,
                            String     duration,
                            String     programmeName,
                            String     programmeNameCropped,
                            String     programmeDescription,
                            String     programmeCategory,
                            String     channelCategory,
                            boolean    allowDVR,
                            boolean    userLogged
                      ) 
    {
        this.initWeekdayNames();
        this._id = id;
        this._channel_id = channelId;
        this._rating = rating;
        // Subtracting the offset turns server seconds into device-clock seconds; for example,
        // start 1000 with offset 10 stores 990. This must happen before the three derived fields
        // below, which read the shifted value.
        this._startdatetime = startDatetime - Session.getDiffTime();
        this._enddatetime = endDatetime - Session.getDiffTime();
        this._date_of_month = this._getDateOfMonth(this._startdatetime);
        this._date_of_week = this._getWeekday(this._startdatetime);
        this._short_date_of_week = this._getWeekdayShort(this._startdatetime);
        this._programme = programme;
        this._duration = duration;
        this._programme_name = programmeName;
        this._programme_name_cropped = programmeNameCropped;
        this._programme_description = programmeDescription;
        this._programme_category = programmeCategory;
        this._channel_category = channelCategory;
        this._allow_dvr = allowDVR;
        this._user_logged = userLogged;
        this._expanded = false;
        this._separator = false;
        this._active = false;
    }

    /**
     * Names are fixed English text, whatever the device locale.
     */
    private void initWeekdayNames() {

        this._weekdayNames[2] = "Monday";
        this._weekdayNames[3] = "Tuesday";
        this._weekdayNames[4] = "Wednesday";
        this._weekdayNames[5] = "Thursday";
        this._weekdayNames[6] = "Friday";
        this._weekdayNames[7] = "Saturday";
        this._weekdayNames[1] = "Sunday";

    }
    private int _getDateOfMonth(long timeStamp) {
        // Stored times are seconds, so they are multiplied by 1000 for Date's milliseconds.
        Date date = new Date(timeStamp * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    private String _getWeekday(long timeStamp) {
        Date date = new Date(timeStamp * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        // Falls back to "Monday" if the calendar value has no name in the table.
        if (weekDay > 0 && weekDay < 8 && this._weekdayNames[weekDay] != null) {
            return this._weekdayNames[weekDay];
        }
        return "Monday";
    }

     /**
      * Takes the first three letters, so "Wednesday" becomes "Wed"; every name in the table is
      * long enough for this.
      */
     private String _getWeekdayShort(long timeStamp) {
        String weekday = this._getWeekday(timeStamp);
        return weekday.substring(0,3);
     }

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }
    public int getChannelId() {
        return _channel_id;
    }

    public void setChannelId(int _channel_id) {
        this._channel_id = _channel_id;
    }
    public int getRating() {
        return _rating;
    }

    public void setRating(int rating) {
        this._rating = rating;
    }
    public int getDateOfMonth() {
        return _date_of_month;
    }

    public void setDateOfMonth(int date_of_month) {
        this._date_of_month = date_of_month;
    }
    public long getStartdatetime() {
        return _startdatetime;
    }

    /**
     * Changes only the raw value; day of month and weekday names keep the values derived at
     * construction.
     */
    public void setStartdatetime(long startdatetime) {
        this._startdatetime = startdatetime;
    }
    /**
     * 12-hour form. Calendar.HOUR is 0 at noon and midnight, which prints as 12, e.g. "12:05 PM".
     */
    public String getStartTime() {
        Date date = new Date(this._startdatetime * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR);
        if (hour == 0) hour = 12;
        int minute = calendar.get(Calendar.MINUTE);
        String period = "AM";
        if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
            period = "PM";
        }
        // For example, 13:05 gives "1:05 PM" and 00:30 gives "12:30 AM".
        return String.format("%d:%02d %s", hour, minute, period);
    }

    /**
     * 24-hour form with a dot between the parts; for example, 9:05 gives "09.05".
     */
    public String getStartTime24() {
        Date date = new Date(this._startdatetime * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return String.format("%02d.%02d", hour, minute);
    }

    /**
     * The end time exists only in the 24-hour dot form.
     */
    public String getEndTime() {
        Date date = new Date(this._enddatetime * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return String.format("%02d.%02d", hour, minute);
    }

    /**
     * Mixes a 12-hour start with a 24-hour end and inserts the duration text as given. For
     * example, Monday the 3rd, 13:05 to 14:00, with duration "55m" gives "Mon 3, 1:05 PM - 14.00
     * (55m)".
     */
    public String getFullTimeString() {        
        return this.getShortDateOfWeek() + " "+ Integer.toString(this.getDateOfMonth()) + ", " + this.getStartTime() + " - " + this.getEndTime() + " ("+this.getDuration()+")";
    }

    public long getEnddatetime() {
        return _enddatetime;
    }

    public void setEnddatetime(long enddatetime) {
        this._enddatetime = enddatetime;
    }
    public String getProgramme() {
        return _programme;
    }

    public void setProgramme(String programme) {
        this._programme = programme;
    }
    public String getDuration() {
        return _duration;
    }

    public void setDuration(String duration) {
        this._duration = duration;
    }
    public String getProgrammeName() {
        return _programme_name;
    }

    public void setProgrammeName(String programme_name) {
        this._programme_name = programme_name;
    }
    public String getProgrammeNameCropped() {
        return _programme_name_cropped;
    }

    public void setProgrammeNameCropped(String programme_name_cropped) {
        this._programme_name_cropped = programme_name_cropped;
    }
    public String getProgrammeDescription() {
        return _programme_description;
    }

    public void setProgrammeDescription(String programme_description) {
        this._programme_description = programme_description;
    }
    public String getProgrammeCategory() {
        return _programme_category;
    }

    public void setProgrammeCategory(String programme_category) {
        this._programme_category = programme_category;
    }
    public String getChannelCategory() {
        return _channel_category;
    }
    public void setChannelCategory(String channel_category) {
        this._channel_category = channel_category;
    }
    public String getDateOfWeek() {
        return _date_of_week;
    }

    public void setDateOfWeek(String date_of_week) {
        this._date_of_week = date_of_week;
    }

    public String getShortDateOfWeek() {
        return _short_date_of_week;
    }

    public void setShortDateOfWeek(String short_date_of_week) {
        this._short_date_of_week = short_date_of_week;
    }

    public boolean isAllowDvr() {
        return _allow_dvr;
    }
    
    public void setAllowDvr(boolean allow_dvr) {
        this._allow_dvr = allow_dvr;
    }
    public boolean isUserLogged() {
        return _user_logged;
    }
    
    public void setUserLogged(boolean user_logged) {
        this._user_logged = user_logged;
    }
    public boolean isExpanded() {
        return _expanded;
    }

    /**
     * TVGuide.resetExpandedState clears this flag on every entry.
     */
    public void setExpanded(boolean expanded) {
        this._expanded = expanded;
    }

    public boolean isSeparator() {
        return _separator;
    }

    /**
     * Set by TVGuide.addItem for the first id and for each entry that starts a new day.
     */
    public void setSeparator(boolean separator) {
        this._separator = separator;
    }

    /**
     * For example, "Tuesday, 14". On a default-constructed item, the weekday part reads "null".
     */
    public String getSeparatorTitle() {
        return this._date_of_week + ", " + Integer.toString(this._date_of_month);
    }

    public boolean isActive() {
        return _active;
    }

    /**
     * Rewritten for every entry on each TVGuide.getActiveRecord call.
     */
    public void setActive(boolean active) {
        this._active = active;
    }
}
