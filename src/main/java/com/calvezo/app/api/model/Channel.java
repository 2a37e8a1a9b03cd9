/*
 * Holds one channel's catalogue data and derives a search tag string from its title and group. It
 * also decides whether the channel may be played under the current parental-control setting, and
 * serialises a fixed subset of its fields to and from a byte array. isWatchable reads the shared
 * Settings singleton, so its answer depends on global state at the time of the call. toByteArray
 * and fromByteArray must keep the same field order, because the stream carries no field names.
 */
package com.calvezo.app.api.model;

import com.calvezo.app.Settings;
import com.calvezo.app.api.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Channel {
    private int _id;
    private int _contentRating;
    private boolean _adultContent;
    private boolean _hasTvGuide;
    private boolean _isFree;
    private boolean _isFreeSdMode;
    private String _group;
    private String _title;
    private String _alias;
    private String _logo;
    private String _logoBig;
    private String _type;
    private String _url;
    private String _vod_library_url;
    /**
     * Holds "title group", rebuilt only by the constructor, setTitle and setGroup. A null title or
     * group gives the text "null" in its place.
     */
    private String _tags;
    /**
     * A UI selection flag that starts false and is not part of the byte format.
     */
    private boolean _selected;

    public Channel() {

    }

    public Channel(int id, int contentRating, boolean adultContent, boolean hasTvGuide, boolean isFree, boolean isFreeSdMode,
                   String group, String title, String alias, String logo, String logoBig, String type, String url, String vod_library_url) {

        this._id = id;
        this._contentRating = contentRating;
        this._adultContent = adultContent;
        this._hasTvGuide = hasTvGuide;
        this._isFree = isFree;
        this._isFreeSdMode = isFreeSdMode;
        this._group = group;
        this._title = title;
        this._alias = alias;
        this._logo = logo;
        this._logoBig = logoBig;
        this._type = type;
        this._url = url;
        this._vod_library_url = vod_library_url;
        this._tags = title + " " + group;
        this._selected = false;
    }

    public int getId() {
        return this._id;
    }

    public int getContentRating() {
        return this._contentRating;
    }

    public boolean isAdultContent() {
        return this._adultContent;
    }

    public boolean isHasTvGuide() {
        return this._hasTvGuide;
    }

    public boolean isFree() {
        return this._isFree;
    }

    public boolean isFreeSdMode() {
        return this._isFreeSdMode;
    }

    public String getGroup() {
        return this._group;
    }

    public String getTitle() {
        return this._title;
    }

    public String getAlias() {
        return _alias;
    }

    public String getLogo() {
        return this._logo;
    }

    public String getType() {
        return this._type;
    }

    public String getUrl() {
        return this._url;
    }

    public String getVodUrl() {
        return this._vod_library_url;
    }

    public String getTags() {
        return this._tags;
    }

    /**
     * The comparison ignores case, and a null type gives false; isVox below follows the same
     * rules.
     */
    public boolean isVod() {
        return this._type != null && this._type.equalsIgnoreCase("vod");
    }

    public boolean isVox() {
        return this._type != null && this._type.equalsIgnoreCase("vox");
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public void setContentRating(int _contentRating) {
        this._contentRating = _contentRating;
    }

    public void setAdultContent(boolean _adultContent) {
        this._adultContent = _adultContent;
    }

    public void setHasTvGuide(boolean _hasTvGuide) {
        this._hasTvGuide = _hasTvGuide;
    }

    public void setFree(boolean _isFree) {
        this._isFree = _isFree;
    }

    public void setFreeSdMode(boolean _isFreeSdMode) {
        this._isFreeSdMode = _isFreeSdMode;
    }

    /**
     * Rebuilds the tags with the current title; for example, title "News" and group "Sport" give
     * "News Sport".
     */
    public void setGroup(String _group) {
        this._group = _group;
        this._tags = this.getTitle() + " " + _group;
    }

    public void setTitle(String _title) {
        this._title = _title;
        this._tags = _title + " " + this.getGroup();
    }

    public void setLogo(String _logo) {
        this._logo = _logo;
    }

    public void setType(String _type) {
        this._type = _type;
    }

    public void setUrl(String _url) {
        this._url = _url;
    }

    public String getLogoBig() {
        return _logoBig;
    }

    public void setLogoBig(String _logoBig) {
        this._logoBig = _logoBig;
    }

    public boolean isSelected() {
        return _selected;
    }

    public void setSelected(boolean _selected) {
        this._selected = _selected;
    }

    /**
     * Unlike isVod, this compares case-sensitively and calls equals on the type directly, so the
     * type must be set before this is called. A "web" type with an empty or null URL gives false.
     */
    public boolean isFake() {
        if (this.getType().equals("web") && (_url != null && _url.length() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Both ratings are compared in the reduced form made by getBinaryContentRating. A value of 0
     * or -1 on either side allows playback.
     */
    public boolean isWatchable() {
        boolean result = true;
        int contentRatingBinary = getBinaryContentRating(getContentRating());
        int allowedContentRatingBinary = Settings.getInstance().getParentalControl().getAllowedContentRating();

        // Blocked when the channel's level bits exceed the allowed ones, or when any high-byte
        // flag is set in both. For example, channel 0x0104 against allowed 0x0002 gives 0x04 >
        // 0x02, so it is blocked. Against allowed 0x0108, 0x04 <= 0x08 passes, but 0x0100 & 0x0100
        // is not zero, so it is still blocked.
        if (contentRatingBinary != 0 && allowedContentRatingBinary != 0 && contentRatingBinary != -1 &&
                allowedContentRatingBinary != -1 && ((contentRatingBinary & 0x7F) > (allowedContentRatingBinary & 0x7F) ||
                (((contentRatingBinary & 0xFF00) & (allowedContentRatingBinary & 0xFF00))) != 0)) {
            result = false;
        }
        return result;
    }

    // Keeps only the highest set bit of the low six rating bits, plus the flag bits of the high byte.
    private int getBinaryContentRating(int contentRating) {
        int result = 0;
        // Zero or negative ratings give 0, which isWatchable treats as no restriction.
        if (contentRating > 0) {
            int ratingBase = 0x3F;
            int rating = contentRating & ratingBase;
            int bitValue;
            // Scanning from bit 5 down, result turns nonzero at the highest set bit, and each
            // lower bit is then cleared from rating. Here result only marks that the top bit was
            // found and is replaced after the loop.
            for (int bit = 5; bit >= 0; bit--) {
                bitValue = rating & (1 << bit);
                if (result == 0) {
                    result = bitValue;
                } else {
                    rating = rating & ~(1 << bit);
                }
            }
            // Worked example: a content rating of 0x0106 leaves rating 0x04 after the loop, and the
            // result is 0xFF04 & 0x0106 = 0x0104. Bits above 0xFFFF and bit 0x40 are always dropped.
            result = rating | 0xFF00;
            result = result & contentRating;
        }
        return result;
    }

    /**
     * Reads fields in exactly the order toByteArray writes them. On a short or malformed array the
     * exception is logged: fields read before it keep their new values and the rest stay
     * unchanged. Alias, VOD URL, tags and the selection flag are never touched here, so tags are
     * not rebuilt from the new title and group.
     */
    public void fromByteArray(byte[] ba) {
        ByteArrayInputStream bais = new ByteArrayInputStream(ba);
        DataInputStream dis = new DataInputStream(bais);
        try {
            this._id = dis.readInt();
            this._contentRating = dis.readInt();
            this._adultContent = dis.readBoolean();
            this._hasTvGuide = dis.readBoolean();
            this._isFree = dis.readBoolean();
            this._isFreeSdMode = dis.readBoolean();
            this._group = dis.readUTF();
            this._title = dis.readUTF();
            this._logo = dis.readUTF();
            this._logoBig = dis.readUTF();
            this._type = dis.readUTF();
            this._url = dis.readUTF();
            dis.close();
        } catch (Exception ex) {
            Log.d(ex.getMessage());
        }
    }

    /**
     * Alias, VOD URL, tags and the selection flag are not written. writeUTF throws on a null
     * string; the exception is caught and logged, so the returned bytes end at the field that
     * failed.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(this._id);
            dos.writeInt(this._contentRating);
            dos.writeBoolean(this._adultContent);
            dos.writeBoolean(this._hasTvGuide);
            dos.writeBoolean(this._isFree);
            dos.writeBoolean(this._isFreeSdMode);
            dos.writeUTF(this._group);
            dos.writeUTF(this._title);
            dos.writeUTF(this._logo);
            dos.writeUTF(this._logoBig);
            dos.writeUTF(this._type);
            dos.writeUTF(this._url);
            dos.close();
        } catch (Exception ex) {
            Log.d(ex.getMessage());
        }
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        // A null or empty type is shown as "default".
        String type = this.getType();
        if (type == null || type.length() <= 0) {
            type = "default";
        }
        return  this.getId() + ": '" + this.getTitle() + "' (" + type + ")";
    }

}
