/*
 * Plays pre-roll video ads in an AdtechVideoView placed inside the activity's ads holder views,
 * and reports the end of each ad, by completion or by error, to an AdsListener. The player is
 * created only when the controls are made VISIBLE and destroyed when they are made GONE, so
 * play(), stop() and resize() do nothing until setVisibleAdsControl(View.VISIBLE) has run. Before
 * each play, prepareAdtechConfiguration rebuilds the player's key-value parameters from the API's
 * Adtech settings, optional Brightroll data and custom variables resolved through AdsHelper. It
 * also sets the alias with the channel id filled in.
 */
package com.calvezo.app.util.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adtech.mobilesdk.vast.AdType;
import com.adtech.mobilesdk.vast.AdtechVideoConfiguration;
import com.adtech.mobilesdk.vast.AdtechVideoView;
import com.adtech.mobilesdk.vast.VideoViewListener;
import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.activity.helper.AdsHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Adtech;
import com.calvezo.app.api.model.Brightroll;
import com.calvezo.app.api.util.Log;

import java.util.Map;

public class AdsAdtechImpl implements Ads {
    /**
     * Set once in the constructor from whether the Adtech configuration is valid, and never
     * updated afterwards.
     */
    private boolean mEnabled;

    private AdsListener mListener;
    private AdsHelper mAdsHelper;

    private MainActivity mActivity;
    private LinearLayout mAdsLayoutHolder;
    private RelativeLayout mAdsHolder;
    /**
     * Null until initAdsPlayer creates it and null again after resetAdsPlayer, so every use checks
     * it first.
     */
    private AdtechVideoView mAdsHolderPlayer;

    /**
     * Both error and completion are reported as onComplete, so the listener gets the same call
     * either way; nothing is reported on prepare.
     */
    private VideoViewListener mAdsListener = new VideoViewListener() {
        @Override
        public void onPrepared() {
            // do nothing
        }

        @Override
        public void onError() {
            if (mListener != null)
                mListener.onComplete();
        }

        @Override
        public void onCompletion() {
            if (mListener != null)
                mListener.onComplete();
        }
    };

    /**
     * Looks up both holder views in the main activity; findViewById gives null for a view the
     * layout lacks, and every later use checks for that.
     */
    public AdsAdtechImpl(final AdsHelper adsHelper)
    {
        mActivity = MainActivity.getInstance();
        mAdsHelper = adsHelper;
        mEnabled = false;

        mAdsLayoutHolder = (LinearLayout)mActivity.findViewById(R.id.videoplayer_ads_holder);
        mAdsHolder = (RelativeLayout)mActivity.findViewById(R.id.videoplayer_ads);

        final Adtech adtech = API.getInstance().getAdtech();
        if (adtech.isValidConfiguration())
        {
            mEnabled = true;
        }
    }

    @Override
    public boolean isEnabled()
    {
        return mEnabled;
    }

    @Override
    public boolean play()
    {
        boolean result = false;
        try
        {
            if (mAdsHolderPlayer != null)
            {
                // Clears and refills the key-value parameters, so values from an earlier ad are
                // not carried into this one.
                prepareAdtechConfiguration();
                // Only logged here; a missing configuration does not stop playback.
                final AdtechVideoConfiguration configuration = (AdtechVideoConfiguration) mAdsHolderPlayer.getConfiguration();
                if (configuration != null)
                {
                    Log.d("ADTECH CONFIG: " + configuration + " | Alias: " + configuration.getAlias());
                }
                else
                {
                    Log.d("!!! ADTECH CONFIG IS NOT INSTALLED !!! ");
                }

                mAdsHolderPlayer.play();
                result = true;
            }
        }
        catch (Exception e)
        {
            Log.d("AdtechVideoView play: " + e.getMessage());
        }
        return result;
    }

    @Override
    public void stop()
    {
        if (mAdsHolderPlayer != null)
        {
            try
            {
                mAdsHolderPlayer.stop();
            } catch (Exception e)
            {
                Log.d("AdtechVideoView stop: " + e.getMessage());
            }
        }
    }

    @Override
    public void setVisibleAdsControl(int visibility)
    {
        if (mAdsHolderPlayer != null)
        {
            mAdsHolderPlayer.setVisibility(visibility);
        }

        if (mAdsLayoutHolder != null)
        {
            mAdsLayoutHolder.setVisibility(visibility);
        }

        if (mAdsHolder != null)
        {
            mAdsHolder.setVisibility(visibility);
        }

        if (visibility == View.VISIBLE)
            initAdsPlayer();
        if (visibility == View.GONE)
            resetAdsPlayer();
    }

    @Override
    public void setListener(AdsListener listener)
    {
        mListener = listener;
    }

    @Override
    public void resize(int width, int height)
    {
        if (isLayoutLoaded())
        {
            ViewGroup.LayoutParams layoutParams = mAdsHolderPlayer.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;

            mAdsHolderPlayer.setLayoutParams(layoutParams);
        }
    }

    private boolean isLayoutLoaded()
    {
        return mAdsHolderPlayer != null;
    }

    /**
     * Does nothing unless the Adtech configuration is valid at the time of the call.
     */
    private void initAdsPlayer()
    {
        final Adtech adtech = API.getInstance().getAdtech();
        if (adtech.isValidConfiguration())
        {
            if (mAdsHolder != null)
            {
                // Emptied first so the holder contains only the player created below. An earlier
                // player of this object is destroyed, not only detached.
                if (mAdsHolderPlayer != null)
                    mAdsHolderPlayer.destroy();
                mAdsHolder.removeAllViews();

                try
                {
                    mAdsHolderPlayer = new AdtechVideoView(mActivity.getContext());
                }
                catch (Exception e)
                {
                    Log.d("AdtechVideoView: " + e.getMessage());
                    return;
                }

                if (mAdsHolderPlayer != null)
                {
                    // WRAP_CONTENT until resize sets explicit dimensions.
                    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (layout != null)
                        mAdsHolderPlayer.setLayoutParams(layout);

                    mAdsHolder.addView(mAdsHolderPlayer);
                }
            }

            if (mAdsHolderPlayer != null)
            {
                try
                {
                    // The configuration is named after the app-name string and limited to pre-roll
                    // linear ads. Domain, network and subnetwork come from the Adtech settings,
                    // and attaching mAdsListener here is what lets completion reach mListener. A
                    // throw is only logged and can leave the player attached without a
                    // configuration or listener.
                    final AdtechVideoConfiguration configuration = new AdtechVideoConfiguration(mActivity.getResources().getString(R.string.app_name));
                    configuration.setLinearAdTypes(AdType.PRE_ROLL);
                    configuration.setDomain(adtech.getDomain());
                    configuration.setNetworkId(adtech.getNetwork());
                    configuration.setSubnetworkId(adtech.getSubNetwork());
                    mAdsHolderPlayer.setVideoConfiguration(configuration);
                    mAdsHolderPlayer.setVideoURI("http://localhost");
                    mAdsHolderPlayer.setVideoViewListener(mAdsListener);
                }
                catch (Exception e)
                {
                    Log.d("AdtechVideoView setup: " + e.getMessage());
                }
            }


        }
    }

    /**
     * After this, the null player turns play, stop and resize into no-ops until the controls are
     * made VISIBLE again.
     */
    private void resetAdsPlayer()
    {
        if (mAdsHolderPlayer != null)
        {
            mAdsHolderPlayer.destroy();
        }
        mAdsHolderPlayer = null;

        if (mAdsHolder != null)
            mAdsHolder.removeAllViews();
    }

    /**
     * Adds Brightroll targeting as key-value parameters on the player's current configuration. The
     * IP address comes from the Adtech settings and the app name from resources. It is reached
     * only from prepareAdtechConfiguration, right after the parameters were cleared.
     */
    private void addBrightRollConfiguration()
    {
        if (mAdsHolderPlayer != null && mActivity != null)
        {
            final Adtech adtech = API.getInstance().getAdtech();
            final Brightroll brightroll = API.getInstance().getBrightroll();
            final AdtechVideoConfiguration configuration = (AdtechVideoConfiguration) mAdsHolderPlayer.getConfiguration();
            if (configuration != null)
            {
                configuration.addKeyValueParameter("siteId", Integer.toString(brightroll.getSiteId()));
                configuration.addKeyValueParameter("n", brightroll.getCacheRandom());
                configuration.addKeyValueParameter("br_dpids", brightroll.getDeviceId());
                configuration.addKeyValueParameter("br_dpidstype", brightroll.getDeviceIdType());

                configuration.addKeyValueParameter("br_ip", adtech.getIpAddress());
                configuration.addKeyValueParameter("br_appurl", brightroll.getAppUrl());
                configuration.addKeyValueParameter("br_osvers", brightroll.getOsVersion());
                configuration.addKeyValueParameter("br_ua", brightroll.getUserAgent());
                configuration.addKeyValueParameter("br_network", brightroll.getNetworkType());
                configuration.addKeyValueParameter("br_appname", mActivity.getResources().getString(R.string.app_name));

                Log.d("BRIGTHROLL SETTINGS: " + configuration.getExtraKeyValueParams().toString());
            }
        }
    }

    /**
     * Reached from play() only with a non-null player. The order is: clear the parameters, add
     * Brightroll keys if enabled, set the alias, and add the custom variables last.
     */
    private void prepareAdtechConfiguration()
    {
        final Adtech adtech = API.getInstance().getAdtech();
        if (adtech.isValidConfiguration())
        {
            final AdtechVideoConfiguration configuration = (AdtechVideoConfiguration) mAdsHolderPlayer.getConfiguration();
            if (configuration != null)
            {
                configuration.clearKeyValueParameters();

                if (adtech.isBrightrollEnabled())
                    addBrightRollConfiguration();

                // Example: alias "site_{}" with channel 42 becomes "site_42"; with channel 0 or
                // below, "{}" stays as it is. If the alias is not valid, setAlias is not called
                // and the configuration keeps whatever alias it had.
                String aliasValue = "";
                if (adtech.isValidAlias())
                {
                    aliasValue = adtech.getAlias();

                    if (mAdsHelper != null)
                    {
                        final int channelId = mAdsHelper.getChannel();

                        // The alias may carry a "{}" placeholder for the channel id
                        if (channelId > 0)
                            aliasValue = aliasValue.replace("{}", Integer.toString(channelId));
                    }

                    configuration.setAlias(aliasValue);
                }

                // Each custom variable maps a key to a source string that AdsHelper resolves. An
                // entry whose resolution throws is skipped, and so is a null result. A null
                // mAdsHelper makes the call throw, so every entry is then skipped.
                Map<String, String> adtechCustomVars = adtech.getCustomVars();

                if (adtechCustomVars != null && !adtechCustomVars.isEmpty())
                {
                    for (Map.Entry<String, String> entry : adtechCustomVars.entrySet())
                    {
                        if (entry != null)
                        {
                            final String key = entry.getKey();

                            final String sourceValue = entry.getValue();
                            String value = "";
                            try
                            {
                                value = mAdsHelper.getCustomVariableValue(sourceValue);
                            } catch (Exception e)
                            {
                                Log.d("Cant replace value: " + e.getMessage());
                                continue;
                            }

                            if (key != null && key.length() >= 0)
                            {
                                if (value != null && value.length() >= 0)
                                {
                                    Log.d("Add custom var: " + key + " => " + value);
                                    configuration.addKeyValueParameter(key, value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
