/*
 * Turns a comma-separated tag string into a list of data updaters bound to one widget root, then
 * forwards each lifecycle call to every updater in the order they were added. addFromTag picks the
 * updater type for each tag. It also limits how many tags a widget may use and how many Battery,
 * Health and Music tags may appear together. The list is the only shared state: init, tick, pause,
 * resume, stop and release just loop over it, so an updater added after init is not registered
 * unless init runs again.
 */
package com.vivo.effectengine.data.updater;

import app.updater.AlarmVariableUpdater;
import app.updater.BaseUpdater;
import app.updater.DateTimeVariableUpdater;
import app.updater.DeviceVariableUpdater;
import app.updater.HealthVariableUpdater;
import app.updater.MusicWidgetUpdater;
import app.updater.WeatherVariableUpdater;

import util.EffectEngineLog;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.ArrayList;
import java.util.Arrays;

public class VariableUpdaterManager {

    /**
     * Duplicates are allowed: "Battery,ScreenTime" adds two separate DeviceVariableUpdater
     * instances.
     */
    private ArrayList<BaseUpdater> mUpdaters = new ArrayList<>();
    private EngineWidgetRoot mRoot;

    public static final String USE_TAG_NONE = "none";
    public static final String USE_DATE_TIME = "DateTime";
    public static final String USE_TAG_WEATHER = "Weather";
    public static final String USE_TAG_CALENDAR = "Calendar";
    public static final String USE_TAG_Battery = "Battery";
    public static final String USE_TAG_TIME_ZONE = "TimeZone";
    public static final String USE_TAG_SCREEN_TIME = "ScreenTime";
    public static final String USE_TAG_ALARM = "Alarm";
    public static final String USE_TAG_HEALTH = "Health";
    public static final String USE_TAG_MUSIC = "Music";

    public VariableUpdaterManager(EngineWidgetRoot root) {
        mRoot = root;
    }

    public void add(BaseUpdater updater) {
        mUpdaters.add(updater);
    }

    /**
     * Tag names match case-insensitively after trimming, and unknown names add nothing. Example:
     * "DateTime.hour, Weather" yields a DateTimeVariableUpdater with child tag "hour" and a
     * WeatherVariableUpdater.
     */
    public void addFromTag(String tag) {
        if (TextUtils.isEmpty(tag) || USE_TAG_NONE.equalsIgnoreCase(tag)) return;
        String[] tags = tag.split(",");

        // A widget keeps only its first three tags, so "Weather,Alarm,Music,Health" drops Health;
        // other roots keep every tag.
        if (tags.length > 3 && mRoot.isWidget()) {
            tags = Arrays.copyOfRange(tags, 0, 3);
        }

        int criticalResourceCount = 0;

        for (String info : tags) {
            String tagName = info.trim();
            String childTag = null;
            // Only the first dot splits, so "DateTime.a.b" gives child tag "a.b". Only the
            // DateTime and Calendar branch uses the child tag.
            int index = tagName.indexOf('.');
            if (index != -1) {
                childTag = tagName.substring(index + 1);
                tagName = tagName.substring(0, index);
            }

            if (USE_DATE_TIME.equalsIgnoreCase(tagName) || USE_TAG_CALENDAR.equalsIgnoreCase(tagName)) {
                add(new DateTimeVariableUpdater(childTag, mRoot));
            } else if (USE_TAG_Battery.equalsIgnoreCase(tagName)
                    || USE_TAG_SCREEN_TIME.equalsIgnoreCase(tagName)) {
                add(new DeviceVariableUpdater(mRoot));
            } else if (USE_TAG_WEATHER.equalsIgnoreCase(tagName)) {
                add(new WeatherVariableUpdater(mRoot));
            } else if (USE_TAG_ALARM.equalsIgnoreCase(tagName)) {
                add(new AlarmVariableUpdater(mRoot));
            } else if (USE_TAG_HEALTH.equalsIgnoreCase(tagName)) {
                add(new HealthVariableUpdater(mRoot));
            } else if (USE_TAG_MUSIC.equalsIgnoreCase(tagName)) {
                add(new MusicWidgetUpdater(mRoot));
            }

            // Repeats count too, so "Music,Music,Music" reaches three. ScreenTime is not counted,
            // although it adds the same updater as Battery.
            if (USE_TAG_Battery.equalsIgnoreCase(tagName)
                    || USE_TAG_HEALTH.equalsIgnoreCase(tagName)
                    || USE_TAG_MUSIC.equalsIgnoreCase(tagName)) {
                criticalResourceCount++;
            }
            if (criticalResourceCount == 3) {
                EffectEngineLog.logError("VariableUpdaterManager",
                        "Battery" + "、" + "Music" + "、" + "Health" + " cannot be used at the same time!!");
                // Clears the whole list, including updaters added by earlier calls, and skips any
                // tags not yet read.
                mUpdaters.clear();
                return;
            }
        }
    }

    public EngineWidgetRoot getRoot() {
        return mRoot;
    }

    public void tick(long escapeTime) {
        for (BaseUpdater updater : mUpdaters) {
            updater.onTick(escapeTime);
        }
    }

    public void init() {
        for (BaseUpdater updater : mUpdaters) {
            updater.register();
        }
    }

    public void pause() {
        for (BaseUpdater updater : mUpdaters) {
            updater.pause();
        }
    }

    public void resume() {
        for (BaseUpdater updater : mUpdaters) {
            updater.resume();
        }
    }

    /**
     * ArrayList.remove(Object) drops only the first equal element, so an updater added twice stays
     * in the list once.
     */
    public void remove(BaseUpdater decode) {
        mUpdaters.remove(decode);
    }

    public void onRenderThreadStoped() {
        for (BaseUpdater updater : mUpdaters) {
            updater.stop();
        }
    }

    public void onReleaseVariableUpdater() {
        for (BaseUpdater updater : mUpdaters) {
            updater.release();
        }
    }
}
