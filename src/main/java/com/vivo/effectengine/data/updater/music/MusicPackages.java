/*
 * Decides whether a package name belongs to a fixed set of 29 known music and audio apps, by exact
 * string match.
 */
package com.vivo.effectengine.data.updater.music;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 已知音乐App的包名
 */
public abstract class MusicPackages {

    /**
     * Raw ArrayList checked with contains, so each lookup scans the entries in order using
     * String.equals. Matching is case-sensitive, and prefixes do not count. Nothing shown here
     * changes the list after class load.
     */
    private static ArrayList musicPackages = new ArrayList<>(Arrays.asList(
            "com.android.bbkmusic",
            "com.tencent.qqmusic",
            "com.kugou.android",
            "com.kugou.android.support",
            "com.netease.cloudmusic",
            "cn.kuwo.player",
            "cmccwm.mobilemusic",
            "fm.xiami.main",
            "cn.kuwo.tingshu",
            "com.tencent.qqmusiclite",
            "com.tencent.qqmusicpad",
            "cn.kuwo.kwmusichd",
            "com.kugou.android.elder",
            "com.kugou.android.lite",
            "com.tencent.karaoke",
            "com.tencent.blackkey",
            "com.luna.music",
            "cn.wenyu.bodian",
            "com.duomi.android",
            "com.changba",
            "com.ting.mp3.android",
            "com.ximalaya.ting.android",
            "com.spotify.music",
            "com.tencent.ibg.joox",
            "ru.yandex.music",
            "com.google.android.apps.youtube.music",
            "com.bsbportal.music",
            "com.jio.media.jiobeats",
            "com.gaana"));

    public static boolean isMusicPackage(String pkg) {
        // TextUtils.isEmpty covers both null and an empty string, so neither reaches the list
        // lookup.
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        return musicPackages.contains(pkg);
    }
}
