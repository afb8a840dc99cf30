/*
 * Keeps one process-wide connection to an external music widget service and sends its state to
 * every registered music view. Views register FreshBinRecord entries through addCallback and
 * removeCallback. When one record is left, its context registers a broadcast receiver and binds
 * the service, and its hash goes into mBindContextHashCode so getMusicViewContext can prefer that
 * context later. Once bound, the ServiceConnection registers iMusicStateListener, whose events
 * update the cached volatile fields and push them to views through the fresh* methods. While
 * unbound, getters and control methods start a bind instead, and play, pause, next, previous and
 * switch requests are stored in mLastAction and replayed on connect.
 */
package com.vivo.effectengine.data.updater.music;

import util.EffectEngineLog;
import util.EngineWorkerThreadManager;
import util.IntentJumpUtils;
import util.ThreadPoolManager;

import musicwidget.IMusicWidgetMixService;
import musicwidget.MusicWidgetStateListener;

import timing.TimeChecker;

import com.vivo.effectengine.BroadcastRegistrar;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class MusicConnectInstance {
    public static final String TAG = "MusicConnectInstance";
    /**
     * Codes for the single pending request held in mLastAction. Each request made while unbound
     * overwrites the one before it, so onServiceConnected replays only the latest.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_PLAY = 1;
    private static final int ACTION_PAUSE = 2;
    private static final int ACTION_PLAY_NEXT = 3;
    private static final int ACTION_PLAY_PREV = 4;
    private static final int ACTION_SWITCH_CONTROL = 5;

    /**
     * Singleton, created once by getInstance; volatile so the double-checked creation publishes a
     * fully built object.
     */
    private static volatile MusicConnectInstance mInstance;

    /**
     * Binder proxy to the service, null whenever unbound. onServiceConnected sets it, and a
     * disconnect, binding death or stopMusicService clears it. Every getter and action checks it
     * for null before calling through.
     */
    private volatile IMusicWidgetMixService musicWidgetMixService;
    /**
     * Receiver registered with this filter on the bound view's context in addCallback, and
     * unregistered in removeCallback.
     */
    private final MusicWidgetServiceReceiver mMusicWidgetServiceReceiver = new MusicWidgetServiceReceiver();
    private final IntentFilter mMusicBroadcastFilter
            = new IntentFilter("vivo.intent.action.MUSIC_WIDGET_SERVICE_BIND");

    /**
     * Request to replay on connect. It goes back to ACTION_NONE only after the replay finishes
     * without a RemoteException, so a failed replay runs again on the next connect.
     */
    private volatile int mLastAction = ACTION_NONE;
    /**
     * Argument for the replayed call: "theme" for play, pause, next and previous, or the package
     * name given to switchPlayControl.
     */
    private volatile String mLastSource = "theme";
    /**
     * Target type for a pending ACTION_SWITCH_CONTROL; -1 means none. The replay resets it to -1
     * after use.
     */
    private volatile int mLastPlayControlType = 3;
    /**
     * Playing flag sent to views: 1 when the play state equals 3 or isPlaying() reports true,
     * otherwise 0.
     */
    private volatile int mIsMusicPlaying;
    private volatile String mTrackName;
    private volatile String mArtistName;
    /**
     * Last fraction computed by getPositionPercent; every onMusicInfo push includes it.
     */
    private volatile double mPositionPercent;
    /**
     * Last control type reported by the service, -1 until one arrives.
     */
    private volatile int mPlayControlType = -1;
    private volatile String mPackageName = "";
    /**
     * Raw play state from the service, -1 when unknown or after a reset; only the value 3 sets
     * mIsMusicPlaying to 1.
     */
    private volatile int mPlayState = -1;
    /**
     * Set when the app name could not be resolved from a real package (no context, no settings
     * value, empty package). An EVENT_PLAY_STATE_CHANGED that arrives while it is set re-reads the
     * package and pushes the app name again.
     */
    private volatile boolean mIsNeedFreshAppName = false;
    private volatile String mAlbumPath = "";
    /**
     * Last resolved display name. getAppName returns it unchanged when the package is empty or no
     * view context exists.
     */
    private volatile String mAppName;
    private volatile PackageManager mPackageManager;
    /**
     * True only between a successful onServiceConnected and the next disconnect, binding death or
     * stopMusicService. startMusicService skips binding when this flag and the proxy are both set.
     */
    private volatile boolean isBind = false;
    private boolean isMusicWidgetMixInstalled = false;
    /**
     * Time of the last accepted tap, starting at -1. Pause, play, next, previous and launchApp all
     * share it, so a tap on any of them suppresses the others within the limit.
     */
    public AtomicLong mClickTime = new AtomicLong(-1);

    /**
     * Cache from package name to display label, filled by getAppName. Entries are never removed in
     * this class; failed lookups are not stored, so they run again on the next call.
     */
    private HashMap<String, String> mAppNameMap = new HashMap<>();

    /**
     * Callbacks for the bindService call in startMusicService. A connect subscribes the listener
     * and replays any pending request. A disconnect or binding death drops the proxy and resets
     * the bind state, so the next getter or action binds again.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            EffectEngineLog.logInfo(TAG, "Service Connected! musicWidgetMixService before = " + musicWidgetMixService + " lastAction = " + mLastAction + ", lastPlayControlType = " + mLastPlayControlType);
            // If asInterface yields null, the method returns early: isBind stays false and no
            // listener is registered.
            musicWidgetMixService =
                    IMusicWidgetMixService.MusicWidgetMixStub.asInterface(service);
            EffectEngineLog.logInfo(TAG, "Service Connected! musicWidgetMixService after = " + musicWidgetMixService);
            if (musicWidgetMixService == null) {
                return;
            }
            isBind = true;
            // Subscribes the listener and requests the four event kinds that onInfoChanged maps to
            // types 0 to 3. A failure here is only logged, and the replay below still runs.
            try {
                List<String> events = new ArrayList<>();
                events.add("EVENT_MUSIC_INFO_INIT");
                events.add("EVENT_PLAYING_APP_CHANGED");
                events.add("EVENT_PLAY_STATE_CHANGED");
                events.add("EVENT_SONG_INFO_CHANGED");
                musicWidgetMixService.registerStateListener(iMusicStateListener);
                musicWidgetMixService.updateItems(events, iMusicStateListener);
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "registerStateListener error" + e.getMessage());
            }
            // replay the action requested while the service was not bound
            try {
                // Example: pauseMusic called while unbound stores ACTION_PAUSE, so this connect
                // calls setLabel("theme") once and then clears the request.
                switch (mLastAction) {
                    case ACTION_PAUSE:
                        musicWidgetMixService.setLabel(mLastSource);
                        break;
                    // The pending play call is skipped when isPlaying() already reports true.
                    case ACTION_PLAY:
                        if (!musicWidgetMixService.isPlaying()) {
                            musicWidgetMixService.setCover(mLastSource);
                        }
                        break;
                    case ACTION_PLAY_NEXT:
                        musicWidgetMixService.setCommand(mLastSource);
                        break;
                    case ACTION_PLAY_PREV:
                        musicWidgetMixService.setSource(mLastSource);
                        break;
                    // The switch is skipped when the service already reports the requested type.
                    // For example, a pending type 2 with getState() returning 2 makes no call. The
                    // pending type is cleared either way.
                    case ACTION_SWITCH_CONTROL:
                        if (mLastPlayControlType != -1
                                && musicWidgetMixService.getState() != mLastPlayControlType) {
                            musicWidgetMixService.setTrack(mLastPlayControlType, mLastSource);
                        }
                        mLastPlayControlType = -1;
                        break;
                    default:
                        break;
                }
                mLastAction = ACTION_NONE;
            } catch (RemoteException e) {
                EffectEngineLog.logError(TAG, e.toString());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            EffectEngineLog.logInfo(TAG, "Service Disconnected!");
            // Clearing the hash makes getMusicViewContext fall back to the oldest record and lets
            // addCallback bind again from a sole remaining view.
            mBindContextHashCode = 0;
            try {
                musicWidgetMixService.registerStateListener(iMusicStateListener);
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "unregister StateListener error " + e.getMessage());
            }
            musicWidgetMixService = null;
            isBind = false;
            // Cached song info is wiped and pushed only when the service package is no longer
            // installed; otherwise views keep the last pushed state until a reconnect.
            if (!IntentJumpUtils.isPackageInstalled(getMusicViewContext(), "com.vivo.musicwidgetmix")) {
                isMusicWidgetMixInstalled = false;
                EffectEngineLog.logInfo(TAG, "Service Disconnected and not install com.vivo.musicwidgetmix. so fresh null string to ui.");
                mPackageName = "";
                mPlayState = -1;
                mIsMusicPlaying = 0;
                mTrackName = "";
                mArtistName = "";
                mAppName = "";
                mAlbumPath = "";
                mPositionPercent = 0d;
                freshMusicInfo(mIsMusicPlaying, mPositionPercent, mTrackName, mArtistName, mAppName);
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            EffectEngineLog.logInfo(TAG, "onBinding Died!");
            // Unlike a plain disconnect, a dead binding always resets the state. The package comes
            // from the stored settings value, so views still get the last controlling app's name
            // with blank song info.
            mBindContextHashCode = 0;
            musicWidgetMixService = null;
            isBind = false;
            mPackageName = getLastPlayControlPkg(getMusicViewContext());
            mPlayState = -1;
            mIsMusicPlaying = 0;
            mTrackName = "";
            mArtistName = "";
            mAppName = getAppName();
            mAlbumPath = "";
            mPositionPercent = 0D;
            freshMusicInfo(mIsMusicPlaying, mPositionPercent, mTrackName, mArtistName, mAppName);
        }
    };

    /**
     * Receives service events once onServiceConnected has registered it, updates the cached fields
     * and pushes the changed ones to views.
     */
    private final MusicWidgetStateListener iMusicStateListener = new MusicWidgetStateListener.StateListenerStub() {
        @Override
        public void onIndexChanged(int errorCode) {
            EffectEngineLog.logInfo(TAG, "onMusicPlayError errorCode = " + Integer.toHexString(errorCode));
        }

        @Override
        public void onInfoChanged(String event, Bundle bundle) {
            // Flattens every bundle entry into "key: value; " pairs for the log line.
            StringBuilder res = new StringBuilder();
            for (String key : bundle.keySet()) {
                res.append(key)
                        .append(": ")
                        .append(bundle.get(key))
                        .append("; ");
            }
            EffectEngineLog.logInfo(TAG, event + " bundle.tostring = " + res);
            EffectEngineLog.logInfo(TAG, "onMusicStateChanged before update, playControlType:" + mPlayControlType
                    + ", pkgName:" + mPackageName
                    + ", playState:" + mPlayState
                    + ", trackName:" + mTrackName
                    + ", artistName:" + mArtistName
                    + ", albumPath:" + mAlbumPath);
            try {
                // The four event names map to types 0 to 3. Any other name leaves -1, and the
                // second switch makes no update.
                int type = -1;
                if (event == null) {
                    EffectEngineLog.logInfo(TAG, "onMusicStateChanged event null");
                } else {
                    switch (event) {
                        case "EVENT_MUSIC_INFO_INIT":
                            type = 0;
                            break;
                        case "EVENT_PLAYING_APP_CHANGED":
                            type = 1;
                            break;
                        case "EVENT_PLAY_STATE_CHANGED":
                            type = 2;
                            break;
                        case "EVENT_SONG_INFO_CHANGED":
                            type = 3;
                            break;
                        default:
                            break;
                    }
                    switch (type) {
                        case 0:
                            EffectEngineLog.logInfo(TAG, "EVENT_MUSIC_INFO_INIT");
                            // Each getter with a default keeps the cached value when its key is
                            // absent, so a partial bundle overwrites only the fields it carries.
                            mPlayControlType = bundle.getInt("playControlType", mPlayControlType);
                            mPackageName = bundle.getString("packageName", mPackageName);
                            mPlayState = bundle.getInt("playState", mPlayState);
                            // Example: playState 3 gives mIsMusicPlaying 1. Playstate 2, or a
                            // missing key with -1 cached, gives 0.
                            mIsMusicPlaying = 3 == mPlayState ? 1 : 0;
                            mTrackName = bundle.getString("trackName", mTrackName);
                            mArtistName = bundle.getString("artistName", mArtistName);
                            // The app name is resolved again from the new package before the full
                            // snapshot goes out through onMusicInfo.
                            mAppName = getAppName();
                            freshMusicInfo(mIsMusicPlaying, mPositionPercent, mTrackName, mArtistName, mAppName);
                            break;
                        case 1:
                            EffectEngineLog.logInfo(TAG, "EVENT_PLAYING_APP_CHANGED");
                            // Only the package and control type change here, so views receive only
                            // onAppName.
                            mPlayControlType = bundle.getInt("playControlType", mPlayControlType);
                            mPackageName = bundle.getString("packageName", mPackageName);
                            mAppName = getAppName();
                            freshAppName(mAppName);
                            break;
                        case 2:
                            EffectEngineLog.logInfo(TAG, "EVENT_PLAY_STATE_CHANGED");
                            mPlayState = bundle.getInt("playState", mPlayState);
                            mIsMusicPlaying = 3 == mPlayState ? 1 : 0;
                            freshPlayState(mIsMusicPlaying);
                            // Retries a lookup flagged earlier. getPackageName first refreshes
                            // mPackageName from the service, then the label is resolved again and
                            // pushed.
                            if (mIsNeedFreshAppName) {
                                getPackageName();
                                mAppName = getAppName();
                                freshAppName(mAppName);
                            }
                            break;
                        case 3:
                            mTrackName = bundle.getString("trackName", mTrackName);
                            mArtistName = bundle.getString("artistName", mArtistName);
                            EffectEngineLog.logInfo(TAG, "EVENT_SONG_INFO_CHANGED " + mTrackName + " " + mArtistName);
                            // When music is playing but the track title is empty, the app name
                            // stands in as the track. For example, an empty trackName in an app
                            // labelled "Radio" pushes ("Radio", artist).
                            if ((1 == mIsMusicPlaying) && TextUtils.isEmpty(mTrackName)) {
                                mAppName = getAppName();
                                mTrackName = mAppName;
                            }
                            freshSongInfo(mTrackName, mArtistName);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // An exception from a bundle read or a view callback is logged here, and the
                // after-update log still runs.
                EffectEngineLog.logError(TAG, e.getMessage());
            }
            if (event != null) {
                EffectEngineLog.logInfo(TAG, "onMusicStateChanged after update, playControlType:" + mPlayControlType
                        + ", pkgName:" + mPackageName
                        + ", playState:" + mPlayState
                        + ", trackName:" + mTrackName
                        + ", artistName:" + mArtistName
                        + ", albumPath:" + mAlbumPath);
            }
        }

        @Override
        public void onFinished() {
            EffectEngineLog.logInfo(TAG, "onMusicServiceRelease, release and fresh");
            // Resets the playback fields but keeps mPositionPercent and mAlbumPath. The package
            // falls back to the stored settings value so an app name can still be shown.
            mPlayState = -1;
            mIsMusicPlaying = 0;
            mTrackName = "";
            mArtistName = "";
            mPackageName = getLastPlayControlPkg(getMusicViewContext());
            mAppName = getAppName();
            freshMusicInfo(mIsMusicPlaying, mPositionPercent, mTrackName, mArtistName, mAppName);
        }
    };

    public static MusicConnectInstance getInstance() {
        if (mInstance == null) {
            synchronized (MusicConnectInstance.class) {
                if (mInstance == null) {
                    mInstance = new MusicConnectInstance();
                }
            }
        }
        return mInstance;
    }

    private MusicConnectInstance() {
    }

    private volatile int mBindContextHashCode = 0;

    /**
     * Registered views in insertion order; getMusicViewContext falls back to the first entry.
     * Every read and change happens under the class lock.
     */
    private volatile LinkedHashSet<FreshBinRecord> mUpdaterCallback = new LinkedHashSet<>();

    /**
     * Reads a Settings.System string while holding the instance lock, not the class lock used
     * elsewhere. A null context or resolver returns defaultValue; a thrown read also leaves
     * defaultValue. All three cases flag the app name for refresh. A key that is not set yields
     * whatever getString returns, typically null.
     */
    private String getSettingsSystemString(Context context, String name, String defaultValue) {
        synchronized (this) {
            if (context == null) {
                mIsNeedFreshAppName = true;
                return defaultValue;
            }
            ContentResolver cr = context.getContentResolver();
            if (cr == null) {
                EffectEngineLog.logInfo(TAG, "getLastPlayControlPkg ContentResolver = null");
                mIsNeedFreshAppName = true;
                return defaultValue;
            }
            String result = defaultValue;
            try {
                result = Settings.System.getString(cr, name);
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "setSettingsInt error = " + e.toString());
                mIsNeedFreshAppName = true;
            }
            return result;
        }
    }

    /**
     * When the setting is empty or null, falls back to the fixed player package and flags the app
     * name for refresh, since the last controller is unknown.
     */
    private String getLastPlayControlPkg(Context context) {
        synchronized (this) {
            String lastPackageName = getSettingsSystemString(context, "music_widget_mix_play_control_pkg_key", "");
            if (TextUtils.isEmpty(lastPackageName)) {
                mIsNeedFreshAppName = true;
                lastPackageName = "com.android.bbkmusic";
            }
            EffectEngineLog.logInfo(TAG, "getLastPlayControlPkg packageName = " + lastPackageName);
            return lastPackageName;
        }
    }

    /**
     * Example: position 30000 and duration 120000 give 0.25, and 0/0 yields NaN, which becomes 0.
     * The result is stored in the field and pushed through onPositionPercent, including 0 after a
     * failed call. While unbound it starts a bind and returns 0 without pushing.
     */
    public double getPositionPercent() {
        synchronized (MusicConnectInstance.class) {
            // This local shadows the field; this.mPositionPercent is written once, after the
            // calculation.
            double mPositionPercent = 0;
            try {
                EffectEngineLog.logInfo(TAG, "getPosition  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return 0;
                }
                mPositionPercent = musicWidgetMixService.getPosition() * 1.0 / musicWidgetMixService.getDuration();
                if (Double.isNaN(mPositionPercent)) {
                    mPositionPercent = 0;
                }
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, e.toString());
            }
            this.mPositionPercent = mPositionPercent;
            freshPositionPercent(mPositionPercent);
            return mPositionPercent;
        }
    }

    /**
     * Caches the service's getCover() result as the artist name. Returns an empty string when
     * unbound (after starting a bind) or when the call fails.
     */
    public String getArtistName() {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "getArtistName  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return "";
                }
                mArtistName = musicWidgetMixService.getCover();
                return mArtistName;
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        return "";
    }

    /**
     * Returns -1 both while unbound and after a failed call, so callers cannot tell the two apart.
     */
    public long getDuration() {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "getDuration  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return -1;
                }
                return musicWidgetMixService.getDuration();
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        return -1;
    }

    /**
     * Raw position from the service, with the same -1 result as getDuration for the unbound and
     * failure cases.
     */
    public long getPosition() {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "getPosition  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return -1;
                }
                return musicWidgetMixService.getPosition();
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        return -1;
    }

    /**
     * Returns getSource() as the artwork URL without caching it; an empty string means unbound or
     * failed.
     */
    public String getBitmapUrl() {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "getBitmapUrl  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return "";
                }
                return musicWidgetMixService.getSource();
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        return "";
    }

    /**
     * Returns getIndex() as the audio level; 0 is both the unbound value and the error value.
     */
    public int getAudioLevel() {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "getAudioLevel  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return 0;
                }
                return musicWidgetMixService.getIndex();
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        return 0;
    }

    /**
     * Stores getMode() as the play state and derives mIsMusicPlaying from it, but pushes nothing
     * to views.
     */
    public int getPlayState() {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "getPlayState  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return -1;
                }
                mPlayState = musicWidgetMixService.getMode();
                mIsMusicPlaying = 3 == mPlayState ? 1 : 0;
                return mPlayState;
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        return -1;
    }

    /**
     * Updates mIsMusicPlaying from the live service without notifying views; false covers both the
     * unbound and error cases.
     */
    public boolean isPlaying() {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "isPlaying  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return false;
                }
                boolean isPlaying = musicWidgetMixService.isPlaying();
                mIsMusicPlaying = isPlaying ? 1 : 0;
                return isPlaying;
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        return false;
    }

    /**
     * Caches getState() as the control type, returned widened to long, with -1 for unbound or
     * error.
     */
    public long getPlayControlType() {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "getPlayControlType  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return -1;
                }
                mPlayControlType = musicWidgetMixService.getState();
                return mPlayControlType;
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        return -1;
    }

    /**
     * An empty reply from getCommand() keeps the cached package, so the result may be stale. It is
     * empty only when the cache is empty, the service is unbound or the call threw.
     */
    public String getPackageName() {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "getPackageName  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return "";
                }
                String command = musicWidgetMixService.getCommand();
                if (!TextUtils.isEmpty(command)) {
                    mPackageName = command;
                }
                return mPackageName;
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        return "";
    }

    /**
     * Caches getLabel() as the track name; empty string when unbound or on error.
     */
    public String getTrackName() {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "getTrackName  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return "";
                }
                mTrackName =  musicWidgetMixService.getLabel();
                return mTrackName;
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        return "";
    }

    /**
     * Looks in the cache first. On a miss, the local pseudo package maps to a string resource, and
     * any other package uses PackageManager's application label. A successful lookup is cached and
     * clears the refresh flag. An unknown package returns the same string resource without caching
     * it or touching the flag.
     */
    public String getAppName() {
        synchronized (MusicConnectInstance.class) {
            if (TextUtils.isEmpty(mPackageName)) {
                mIsNeedFreshAppName = true;
                return mAppName;
            }
            String appName = mAppNameMap.get(mPackageName);
            if (!TextUtils.isEmpty(appName)) {
                mIsNeedFreshAppName = false;
                return appName;
            }
            if (getMusicViewContext() == null) {
                mIsNeedFreshAppName = true;
                appName = mAppName;
                return appName;
            }
            // The local pseudo package is never queried through PackageManager; its label comes
            // from a string resource of the view context.
            if ("com.android.bbkmusic.local".equals(mPackageName)) {
                appName = getMusicViewContext().getResources().getString(2131558472);
            } else {
                // PackageManager is fetched lazily from the first view context that reaches here
                // and reused afterwards.
                if (mPackageManager == null) {
                    mPackageManager = getMusicViewContext().getPackageManager();
                }
                try {
                    ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(
                            mPackageName, 0);
                    appName = mPackageManager.getApplicationLabel(applicationInfo).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    EffectEngineLog.logError(MusicConnectInstance.TAG, mPackageName + "not find so change to local music. " + e.getMessage());
                    return getMusicViewContext().getResources().getString(2131558472);
                }
            }
            EffectEngineLog.logInfo(TAG, "packageName = " + mPackageName + " resAppName = " + appName);
            mAppNameMap.put(mPackageName, appName);
            mIsNeedFreshAppName = false;
            return appName;
        }
    }

    /**
     * Drops the tap if isFastClick rejects it, then runs on ThreadPoolManager's fixed executor.
     * While unbound it starts a bind and records ACTION_PAUSE for replay.
     */
    public void pauseMusic() {
        if (isFastClick("pause")) {
            return;
        }
        ThreadPoolManager.getInstance().executeFixed(() -> {
            try {
                synchronized (MusicConnectInstance.class) {
                    EffectEngineLog.logInfo(TAG, "pause  musicWidgetMixService = " + musicWidgetMixService);
                    if (musicWidgetMixService == null) {
                        startMusicService();
                        mLastAction = ACTION_PAUSE;
                        mLastSource = "theme";
                        return;
                    }
                    // Pause goes to the service as setLabel; the replay in onServiceConnected uses
                    // the same call.
                    musicWidgetMixService.setLabel("theme");
                }
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, e.toString());
            }
        });
    }

    /**
     * Same flow as pauseMusic, but the service call is setCover and the pending code is
     * ACTION_PLAY.
     */
    public void playMusic() {
        if (isFastClick("playMusic")) {
            return;
        }
        ThreadPoolManager.getInstance().executeFixed(() -> {
            try {
                synchronized (MusicConnectInstance.class) {
                    EffectEngineLog.logInfo(TAG, "play  musicWidgetMixService = " + musicWidgetMixService);
                    if (musicWidgetMixService == null) {
                        EffectEngineLog.logInfo(TAG, "play  musicWidgetMixService == null");
                        startMusicService();
                        mLastAction = ACTION_PLAY;
                        mLastSource = "theme";
                        return;
                    }
                    musicWidgetMixService.setCover("theme");
                }
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, e.toString());
            }
        });
    }

    /**
     * Same flow, using setSource and ACTION_PLAY_PREV.
     */
    public void playPrevMusic() {
        if (isFastClick("playPrevMusic")) {
            return;
        }
        ThreadPoolManager.getInstance().executeFixed(() -> {
            try {
                synchronized (MusicConnectInstance.class) {
                    EffectEngineLog.logInfo(TAG, "playPrev musicWidgetMixService = " + musicWidgetMixService);
                    if (musicWidgetMixService == null) {
                        startMusicService();
                        mLastAction = ACTION_PLAY_PREV;
                        mLastSource = "theme";
                        return;
                    }
                    musicWidgetMixService.setSource("theme");
                }
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, e.toString());
            }
        });
    }

    /**
     * Same flow, using setCommand and ACTION_PLAY_NEXT.
     */
    public void playNextMusic() {
        if (isFastClick("playNextMusic")) {
            return;
        }
        ThreadPoolManager.getInstance().executeFixed(() -> {
            try {
                synchronized (MusicConnectInstance.class) {
                    EffectEngineLog.logInfo(TAG, "playNext musicWidgetMixService = " + musicWidgetMixService);
                    if (musicWidgetMixService == null) {
                        startMusicService();
                        mLastAction = ACTION_PLAY_NEXT;
                        mLastSource = "theme";
                        return;
                    }
                    musicWidgetMixService.setCommand("theme");
                }
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, e.toString());
            }
        });
    }

    /**
     * Raises the music stream one step and shows the system volume UI. Without a registered view
     * there is no context, and nothing happens.
     */
    public void volumeUp() {
        if (getMusicViewContext() == null) {
            EffectEngineLog.logInfo(TAG, "mRoot context is null");
            return;
        }
        AudioManager audioManager = (AudioManager) getMusicViewContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

    }

    /**
     * Lowers the music stream one step with the volume UI, under the same context requirement as
     * volumeUp.
     */
    public void volumeDown() {
        if (getMusicViewContext() == null) {
            EffectEngineLog.logInfo(TAG, "mRoot context is null");
            return;
        }
        AudioManager audioManager = (AudioManager) getMusicViewContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

    }

    /**
     * Runs on the caller's thread, unlike the tap-driven controls, and is not throttled. A type of
     * -1 is ignored. While unbound, the package and type are stored as a pending
     * ACTION_SWITCH_CONTROL before the bind starts, so onServiceConnected can read them.
     */
    public void switchPlayControl(String packageName, int playControlType) {
        if (playControlType == -1) {
            return;
        }
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "switchPlayControl  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    mLastAction = ACTION_SWITCH_CONTROL;
                    mLastSource = packageName;
                    mLastPlayControlType = playControlType;
                    startMusicService();
                    return;
                }
                musicWidgetMixService.setTrack(playControlType, packageName);

            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
    }

    /**
     * Forwards mseconds to seekTo. While unbound it starts a bind, and the seek is dropped rather
     * than queued.
     */
    public void seekPosition(Context context, long mseconds) {
        try {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, "seekPos  musicWidgetMixService = " + musicWidgetMixService);
                if (musicWidgetMixService == null) {
                    startMusicService();
                    return;
                }
                musicWidgetMixService.seekTo(mseconds);
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
    }

    /**
     * Opens the app named by getPackageName(). The same tap throttle as the play controls applies,
     * and it gives up when the package is unknown.
     */
    public void launchApp() {
        if (isFastClick("launchApp")) {
            return;
        }
        EffectEngineLog.logInfo(TAG, "enter launcherApp function");
        String packageName = getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            EffectEngineLog.logInfo(TAG, "can't launch app, packageName is empty");
            return;
        }
        // For the install check, the local pseudo package is treated as the real player package.
        // If that package is missing, installation or a store page is requested instead of a
        // launch.
        String packageNameTmp = packageName;
        if ("com.android.bbkmusic.local".equals(packageNameTmp)) {
            packageNameTmp = "com.android.bbkmusic";
        }
        if (!IntentJumpUtils.isPackageInstalled(getMusicViewContext(), packageNameTmp)) {
            IntentJumpUtils.installApkOrOpenStore(getMusicViewContext(), packageNameTmp, "/system/custom/app/BBKMusic/BBKMusic.apk");
            return;
        }
        // Local music opens through a deep-link VIEW intent, the two assistant packages through a
        // wake-up action with fixed extras, and any other package through its launcher intent.
        if ("com.android.bbkmusic.local".equals(packageName)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("vivomusic://nodesign?from=deeplink&cmd=act_local&type=2&tab=0"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getMusicViewContext().startActivity(intent);
        } else if ("com.vivo.agent".equals(packageName) || "com.vivo.base.agent".equals(packageName)) {
            try {
                Intent intent = new Intent("com.vivo.intent.action.WAKEUP_AGENT_BY_SCREEN_TTS");
                Bundle bundle = new Bundle();
                bundle.putBoolean("needDirectCatch", false);
                bundle.putString("from", "AGENT_FROM_ID_PLACEHOLDER");
                intent.putExtras(bundle);
                intent.setPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getMusicViewContext().startActivity(intent);
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, e.toString());
            }
        } else {
            Intent intent = getMusicViewContext().getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                EffectEngineLog.logInfo(TAG, "can't launch app, intent is empty");
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // These three packages get an extra naming the launch origin.
            switch (packageName) {
                case "com.luna.music":
                case "com.xs.fm":
                case "com.xs.fm.lite":
                    intent.putExtra("key_launch_from", "vivomusicmix");
                    break;
                default:
                    break;
            }
            if (getMusicViewContext() != null) {
                getMusicViewContext().startActivity(intent);
                return;
            }
            return;
        }
    }

    /**
     * Binds asynchronously on the limited pool; callers that hold the class lock only submit the
     * task, which takes the lock when it runs. It first re-pushes the cached snapshot to all
     * views. It then needs a view context and the installed service package, and requests a system
     * install if the package is absent. It skips binding when already bound with a live proxy;
     * otherwise it calls bindService with BIND_AUTO_CREATE, and mConnection receives the proxy
     * later.
     */
    public void startMusicService() {
        ThreadPoolManager.getInstance().executeLimited(new Runnable() {
            @Override
            public void run() {
                synchronized (MusicConnectInstance.class) {
                    freshMusicInfo(mIsMusicPlaying, mPositionPercent, mTrackName, mArtistName, mAppName);
                    Context context = getMusicViewContext();
                    if (context == null) {
                        EffectEngineLog.logInfo(TAG, "startMusicService but getContext == null.");
                        return;
                    }
                    if (!IntentJumpUtils.isPackageInstalled(context, "com.vivo.musicwidgetmix")) {
                        isMusicWidgetMixInstalled = false;
                        EffectEngineLog.logInfo(TAG, "startMusicService but service not installed.");
                        IntentJumpUtils.installSystemApk(context, "", "com.vivo.musicwidgetmix");
                        return;
                    }
                    EffectEngineLog.logInfo(TAG, "startMusicService isBind = " + isBind + ", mService = " + musicWidgetMixService + ", context = "+ getMusicViewContext().hashCode());
                    if (context == null) {
                        EffectEngineLog.logInfo(TAG, "startMusicService context is null.");
                        return;
                    }
                    if (isBind && musicWidgetMixService != null) {
                        EffectEngineLog.logInfo(TAG, "Bind service but needn't. isBind = " + isBind + " mService: " + musicWidgetMixService);
                    } else {
                        Intent intent = new Intent();
                        intent.setClassName("com.vivo.musicwidgetmix", "com.vivo.musicwidgetmix.service.MusicWidgetMixService");
                        EffectEngineLog.logInfo(TAG, "Bind service context = " + context);
                        if (context == null) {
                            return;
                        }
                        boolean result = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                        EffectEngineLog.logInfo(TAG, "Bind service isBind = " + isBind + " mService: " + musicWidgetMixService + ", context = " + getMusicViewContext().hashCode() + " isFindBind " + result);
                    }
                }
            }
        });
    }

    /**
     * Unbinds on the limited pool. A null context falls back to the current view context, copied
     * into a final local for the lambda. It acts only when isBind is set, clearing the bind state,
     * hash and proxy; any exception is logged.
     */
    public void stopMusicService(Context context) {
        if (context == null) {
            context = getMusicViewContext();
        }
        Context finalContext = context;
        ThreadPoolManager.getInstance().executeLimited( () -> {
            synchronized (MusicConnectInstance.class) {
                EffectEngineLog.logInfo(TAG, finalContext == null ? "stop musicService context = " + finalContext + ", stopMusicService , isBind: " + isBind + ", mService: " + musicWidgetMixService
                    : "stop musicService context = " + finalContext.hashCode() + " stopMusicService , isBind: " + isBind + ", mService: " + musicWidgetMixService);
                try {
                    if (isBind) {
                        finalContext.unbindService(mConnection);
                        isBind = false;
                        mBindContextHashCode = 0;
                        musicWidgetMixService.registerStateListener(iMusicStateListener);
                        musicWidgetMixService = null;
                        EffectEngineLog.logInfo(TAG, "stop musicService isBind = " + isBind);
                    }

                } catch (Exception e) {
                    EffectEngineLog.logError(TAG, "stopMusicService error = " + e.toString());
                }
            }
        });
    }

    /**
     * Each fresh* method notifies only records that have a callback, a root and a non-null root
     * context. The callbacks run while the class lock is held, so another thread entering a locked
     * method here waits until the loop ends.
     */
    private void freshAppName(String appName) {
        synchronized (MusicConnectInstance.class) {
            for (FreshBinRecord record : mUpdaterCallback) {
                if (record.callback != null
                        && record.widgetRoot != null
                        && record.widgetRoot.getContext() != null ) {
                    record.callback.onAppName(appName);
                }
            }
        }
    }

    /**
     * Pushes the fraction computed by getPositionPercent.
     */
    private void freshPositionPercent(Double positionPercent) {
        synchronized (MusicConnectInstance.class) {
            for (FreshBinRecord record : mUpdaterCallback) {
                if (record.callback != null
                        && record.widgetRoot != null
                        && record.widgetRoot.getContext() != null) {
                    record.callback.onPositionPercent(positionPercent);
                }
            }
        }
    }

    /**
     * Pushes the track and artist after an EVENT_SONG_INFO_CHANGED.
     */
    private void freshSongInfo(String trackName, String artistName) {
        synchronized (MusicConnectInstance.class) {
            for (FreshBinRecord record : mUpdaterCallback) {
                if (record.callback != null
                        && record.widgetRoot != null
                        && record.widgetRoot.getContext() != null ) {
                    record.callback.onTrackInfo(trackName, artistName);
                }
            }
        }
    }

    /**
     * Pushes the 0 or 1 playing flag after an EVENT_PLAY_STATE_CHANGED.
     */
    private void freshPlayState(int mIsMusicPlaying) {
        synchronized (MusicConnectInstance.class) {
            for (FreshBinRecord record : mUpdaterCallback) {
                if (record.callback != null
                        && record.widgetRoot != null
                        && record.widgetRoot.getContext() != null) {
                    record.callback.onPlayingState(mIsMusicPlaying);
                }
            }
        }
    }

    /**
     * Pushes the full snapshot. Callers include the init event, resets, startMusicService and
     * addCallback.
     */
    private void freshMusicInfo(int mIsMusicPlaying, double mPositionPercent, String mTrackName, String mArtistName, String mAppName) {
        synchronized (MusicConnectInstance.class) {
            for (FreshBinRecord record : mUpdaterCallback) {
                if (record.callback != null
                        && record.widgetRoot != null
                        && record.widgetRoot.getContext() != null) {
                    record.callback.onMusicInfo(mIsMusicPlaying, mPositionPercent, mTrackName, mArtistName, mAppName);
                }
            }
        }
    }

    /**
     * Prefers the record whose context hash equals mBindContextHashCode; otherwise returns the
     * oldest record's context, or null when none are registered. Example: records with hashes A
     * then B give B's context when the bound hash is B, and A's when it is 0.
     */
    public Context getMusicViewContext() {
        synchronized (MusicConnectInstance.class) {
            if (mUpdaterCallback != null && mUpdaterCallback.size() > 0) {
                EffectEngineLog.logInfo(TAG, "getMusicViewContext L Threadid = " + Thread.currentThread().getId());
                EffectEngineLog.logInfo(TAG, "getMusicViewContext = " + mUpdaterCallback.size() + " " + mUpdaterCallback.iterator().next().widgetRoot.getContext().hashCode());
                for (FreshBinRecord record : mUpdaterCallback) {
                    if (record.widgetRoot.getContext().hashCode() == mBindContextHashCode) {
                        return record.widgetRoot.getContext();
                    }
                }
                return mUpdaterCallback.iterator().next().widgetRoot.getContext();
            }
            EffectEngineLog.logInfo(TAG, "getMusicViewContext null L Threadid = " + Thread.currentThread().getId());
            EffectEngineLog.logInfo(TAG, "getMusicViewContext null mUpdaterCallback = " + mUpdaterCallback);
            return null;
        }
    }

    /**
     * Adds the record, then prunes every record, the new one included, whose root or context is
     * null or whose keyguard view is detached. A detached record that holds the bound context
     * stops the service before removal. After the snapshot push, a bind starts only when exactly
     * one record remains and either its context is not the bound one or nothing is bound.
     */
    public void addCallback(FreshBinRecord fresh) {
        synchronized (MusicConnectInstance.class) {
            EffectEngineLog.logInfo(TAG, "add before mUpdaterCallback.size = " + mUpdaterCallback.size() + "; " + fresh);
            mUpdaterCallback.add(fresh);
            // drop records whose view is gone or detached
            Iterator<FreshBinRecord> iHook = mUpdaterCallback.iterator();
            while (iHook != null && iHook.hasNext()) {
                FreshBinRecord record = iHook.next();
                if (record.widgetRoot != null && record.widgetRoot.getContext() != null) {
                    if (record.widgetRoot.getBasekeyguardView().isAttachedToWindow()) {
                        continue;
                    }
                    try {
                        if (mBindContextHashCode == record.widgetRoot.getContext().hashCode()) {
                            EffectEngineLog.logInfo(TAG, "add but context not attached so stop " + record.widgetRoot.getContext().hashCode());
                            stopMusicService(record.widgetRoot.getContext());
                        }
                    } catch (Exception e) {
                        EffectEngineLog.logError(TAG, e.getMessage());
                    }
                    EffectEngineLog.logInfo(TAG, "music view not attachedToWindow");
                } else {
                    EffectEngineLog.logInfo(TAG, "music root or root.context null");
                }
                iHook.remove();
            }
            // The app name is resolved again here because the new view may be the first context
            // able to reach PackageManager.
            mAppName = getAppName();
            freshMusicInfo(mIsMusicPlaying, mPositionPercent, mTrackName, mArtistName, mAppName);
            // Example: the first view added with nothing bound gives size 1 and isBind false, so
            // its hash is stored, the receiver registered and startMusicService called. A second
            // view gives size 2 and is only logged.
            if (mUpdaterCallback.size() == 1
                    && (mBindContextHashCode != fresh.widgetRoot.getContext().hashCode() || !isBind)) {
                EffectEngineLog.logInfo(TAG, "add size == 1 and bindContextHashCode = " + mBindContextHashCode + " context hashCode = " + fresh.widgetRoot.getContext().hashCode());
                mBindContextHashCode = fresh.widgetRoot.getContext().hashCode();
                BroadcastRegistrar.registerReceiver(fresh.widgetRoot.getContext(), mMusicWidgetServiceReceiver, mMusicBroadcastFilter);
                startMusicService();
            } else {
                EffectEngineLog.logInfo(TAG, "add but needn't. service " + mBindContextHashCode + " context = " + fresh.widgetRoot.getContext().hashCode());
            }
            EffectEngineLog.logInfo(TAG, "add after mUpdaterCallback.size = " + mUpdaterCallback.size() + " " + fresh);
        }
    }

    /**
     * When the record owns the bound context, a call whose operateTime is smaller than the
     * record's own returns without removing anything (record at 200, call at 150). Otherwise the
     * receiver is unregistered, the hash cleared and the service stopped. Remaining records are
     * then pruned as in addCallback.
     */
    public void removeCallback(FreshBinRecord fresh, long operateTime) {
        synchronized (MusicConnectInstance.class) {
            EffectEngineLog.logInfo(TAG, "remove before mUpdaterCallback.size = " + mUpdaterCallback.size() + " " + fresh);
            if (mBindContextHashCode == fresh.widgetRoot.getContext().hashCode()) {
                if (fresh.operateTime > operateTime) {
                    EffectEngineLog.logInfo(TAG, "operate time is old so return");
                    return;
                }
                if (mMusicWidgetServiceReceiver != null) {
                    // Unregistration is posted to the engine worker handler. Any failure, such as
                    // an IllegalArgumentException for a receiver that is not registered, is
                    // swallowed.
                    EngineWorkerThreadManager.getHandler().post(() -> {
                        try{
                            fresh.widgetRoot.getContext().unregisterReceiver(mMusicWidgetServiceReceiver);
                        } catch (Exception e) {
                        }
                    });
                }
                mBindContextHashCode = 0;
                stopMusicService(fresh.widgetRoot.getContext());
                mUpdaterCallback.remove(fresh);
            } else {
                mUpdaterCallback.remove(fresh);
                EffectEngineLog.logInfo(TAG, "remove mBindContextHashCode = " + mBindContextHashCode + " context.hashCode() = " + fresh.widgetRoot.getContext().hashCode() + " mUpdaterCallback.size() = " + mUpdaterCallback.size());
            }
            // Unlike addCallback, this loop removes records with a null root or context without
            // logging them.
            Iterator<FreshBinRecord> iHook = mUpdaterCallback.iterator();
            while (iHook != null && iHook.hasNext()) {
                FreshBinRecord record = iHook.next();
                if (record.widgetRoot != null && record.widgetRoot.getContext() != null) {
                    if (record.widgetRoot.getBasekeyguardView().isAttachedToWindow()) {
                        continue;
                    }
                    try {
                        if (mBindContextHashCode == record.widgetRoot.getContext().hashCode()) {
                            EffectEngineLog.logInfo(TAG, "remove but context not attached so stop " + record.widgetRoot.getContext().hashCode());
                            stopMusicService(record.widgetRoot.getContext());
                        }
                    } catch (Exception e) {
                        EffectEngineLog.logError(TAG, e.getMessage());
                    }
                }
                iHook.remove();
            }
            EffectEngineLog.logInfo(TAG, "remove after mUpdaterCallback.size = " + mUpdaterCallback.size() + " " + fresh);
        }
    }

    /**
     * If TimeChecker reports the stored time within the 500L limit, the tap is rejected and the
     * time is not refreshed, so repeated taps cannot extend the window. Otherwise the current time
     * is recorded and the tap passes.
     */
    private boolean isFastClick(String txt) {
        synchronized (MusicConnectInstance.class) {
            boolean result;
            result = TimeChecker.INSTANCE.isWithinLimit(mClickTime.get(), 500L);
            if (result) {
                EffectEngineLog.logInfo(MusicConnectInstance.TAG, txt + " fast click!");
            } else {
                mClickTime.set(System.currentTimeMillis());
            }
            return result;
        }
    }
}
