/*
 * Persists ad play history in two SharedPreferences files. One holds the daily play count and the
 * last play time; the other maps each ad's oid to the time it was played. The single instance
 * opens both on its first getInstance using Utils.CONTEXT, so that context must be set beforehand,
 * and it prunes played-ad entries older than a day. The daily count resets lazily:
 * getAdPlayedAmount zeroes it when the last play time falls before today's local midnight, and
 * addAdPlayedAmount builds on that value.
 */
package com.tencent.ads.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ads.utility.Utils;

import java.util.Calendar;
import java.util.Map;

public class AppConfigController {

    private static AppConfigController mAppConfigController = null;

    private static final String AppConfiguration = "ads.service.AppConfiguration";
    private static final String PlayedAdList = "ads.service.PlayedAdList";
    private static final String PARAM_AD_PLAYED_AMOUNT = "ad_played_amount";
    private static final String PARAM_AD_PLAYED_LAST_TIME = "ad_played_last_time";

    /**
     * Example: an oid played 25 hours earlier exceeds this and is removed at startup.
     */
    private static final long MAX_UPDATE_PERIOD = 24 * 60 * 60 * 1000; // 1day, 24 hours, 86400000 milliseconds
    private SharedPreferences mAppPreferences;
    private SharedPreferences mPlayedAdPreferences;

    private AppConfigController() {
    }

    public static synchronized AppConfigController getInstance() {
        if (mAppConfigController == null) {
            mAppConfigController = new AppConfigController();
            mAppConfigController.init();
        }
        return mAppConfigController;
    }

    private void init() {
        final Context context = Utils.CONTEXT;
        mAppPreferences = context.getSharedPreferences(AppConfiguration,
                Context.MODE_PRIVATE);
        mPlayedAdPreferences = context.getSharedPreferences(PlayedAdList,
                Context.MODE_PRIVATE);
        // Pruning failures are ignored, so getInstance still returns an instance with both
        // preference files open.
        try {
            updatePlayedAd();
        } catch (Exception e) {
        }
    }

    private void updatePlayedAd() {
        // Each value is expected to be the Long timestamp written by setAdPlayedTime.
        Map<String, Long> mapData = (Map<String, Long>) mPlayedAdPreferences
                .getAll();
        SharedPreferences.Editor editor = mPlayedAdPreferences.edit();
        final long currentTime = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : mapData.entrySet()) {
            final String oid = entry.getKey();
            final long playedTime = entry.getValue();
            if (currentTime - playedTime > MAX_UPDATE_PERIOD) {
                editor.remove(oid);
            }
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private void setAdPlayedAmount(int amount) {
        SharedPreferences.Editor editor = mAppPreferences.edit();
        editor.putInt(PARAM_AD_PLAYED_AMOUNT, amount);
        editor.commit();
    }

    /**
     * Returns 0 when this oid has no record, including after pruning.
     */
    public long getAdPlayedTime(long oid) {
        if (mPlayedAdPreferences.contains(String.valueOf(oid))) {
            return mPlayedAdPreferences.getLong(String.valueOf(oid), 0);
        }
        return 0;
    }

    public synchronized void setAdPlayedTime(long oid) {
        SharedPreferences.Editor editor = mPlayedAdPreferences.edit();
        editor.putLong(String.valueOf(oid), System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Example: with the last play yesterday at 23:00 and a stored count of 5, today's midnight is
     * later, so the stored count becomes 0 and 0 is returned. A last play time of 0 also resets
     * it.
     */
    public int getAdPlayedAmount() {
        long yesterdayTimeInMillis = getAdPlayedLastTime();

        Calendar theDay = Calendar.getInstance();
        theDay.set(Calendar.HOUR_OF_DAY, 0);
        theDay.set(Calendar.MINUTE, 0);
        theDay.set(Calendar.SECOND, 0);
        theDay.set(Calendar.MILLISECOND, 0);
        
        long newDay = theDay.getTimeInMillis();
        
        if (newDay > yesterdayTimeInMillis) {
            setAdPlayedAmount(0);
            return 0;
        } else {
            return mAppPreferences.getInt(PARAM_AD_PLAYED_AMOUNT, 0);
        }
    }

    public synchronized void addAdPlayedAmount() {
        // Plays are not counted while AdStore reports isOS.
        if (!AdStore.getInstance().isOS()) {
            int amount = getAdPlayedAmount();
            amount += 1;
            setAdPlayedAmount(amount);
        }
    }

    public long getAdPlayedLastTime() {
        return mAppPreferences.getLong(PARAM_AD_PLAYED_LAST_TIME, 0);
    }

    /**
     * Also the reference point for getAdPlayedAmount's daily reset and for AdService's
     * minimum-interval check.
     */
    public synchronized void setAdPlayedLastTime() {
        SharedPreferences.Editor editor = mAppPreferences.edit();
        editor.putLong(PARAM_AD_PLAYED_LAST_TIME, System.currentTimeMillis());
        editor.commit();
    }

}
