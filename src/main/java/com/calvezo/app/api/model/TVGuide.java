/*
 * Stores guide entries keyed by their positive id, marks entries that open a new day as separators
 * when they are added, and finds the entry airing now. The day check compares each entry with the
 * entry whose id is one less, so entries must be added in ascending id order for separators to
 * come out right. getActiveRecord also rewrites every entry's active flag.
 */
package com.calvezo.app.api.model;

import java.util.Enumeration;
import java.util.Hashtable;

public class TVGuide {
    private Hashtable holder;

    public TVGuide () {
        this.holder = new Hashtable();
    }

    public TVGuideItem getItem(int id) {
        if (id > 0 && this.holder.containsKey(new Integer(id))) {
            return (TVGuideItem)this.holder.get(new Integer(id));
        }
        // Missing or non-positive ids give a fresh empty item instead of null, because Hashtable
        // holds no null values.
        return new TVGuideItem();
    }

    public Hashtable getItems() {
        return this.holder;
    }

    public int count() {
        return this.holder.size();
    }

    public boolean isLoaded() {
        if (count() > 0) return true;
        return false;
    }

    public void addItem(TVGuideItem item) {
        int id = item.getId();
        if (id > 0) {
            if (id == 1) {
                item.setSeparator(true);
            } else {

                // If id - 1 is not stored yet, the empty item has day 0, which differs from any
                // real day, so the new entry becomes a separator.
                TVGuideItem prevItem = getItem(id - 1);

                if (prevItem != null && prevItem.getDateOfMonth() != item.getDateOfMonth()) {
                    item.setSeparator(true);
                }

            }
            if (hasItem(item)) {
                this.holder.remove(new Integer(id));
            }
            this.holder.put(new Integer(id), item);
        }
    }

    public void removeItem(TVGuideItem item) {
        int id = item.getId();
        if (id > 0) {
            if (hasItem(item)) {
                this.holder.remove(new Integer(id));
            }
        }
    }

    public boolean hasItem(TVGuideItem item) {
        int id = item.getId();
        if (id > 0) {
            if (this.holder.containsKey(new Integer(id))) {
                return true;
            }
        }
        return false;
    }

    public void resetExpandedState() {
        for(Enumeration k = this.holder.keys(); k.hasMoreElements();) {
            Object key = k.nextElement();
            TVGuideItem item = (TVGuideItem)this.holder.get(key);
            if (item != null) {
                item.setExpanded(false);
            }
        }
    }

    /**
     * Returns the id of an entry whose start-to-end range contains the device time, with both ends
     * inclusive, or -1 if none matches. Every other entry's active flag is cleared. If several
     * entries match, the last one enumerated wins.
     */
    public int getActiveRecord() {
        int activeRecordId = -1;
        long userTime = Session.getUserTime();
        long startTime = 0;
        long endTime = 0;

        for(Enumeration k = this.holder.keys(); k.hasMoreElements();) {
            Object key = k.nextElement();
            TVGuideItem item = (TVGuideItem)this.holder.get(key);

            startTime = item.getStartdatetime() - Session.getDiffTime();
            endTime = item.getEnddatetime() - Session.getDiffTime();
            item.setActive(false);
            if (userTime >= startTime && userTime <= endTime) {
                item.setActive(true);
                activeRecordId = item.getId();
            }
        }
        return activeRecordId;
    }
}
