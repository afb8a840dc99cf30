/*
 * Plays short sounds from a layout's resources through one shared SoundPool. loadSoundFileAsync
 * copies a sound from the resource manager into a sounds folder beside the resource path, on the
 * engine worker thread. playSound later loads that copy by path, and onLoadComplete plays it once
 * loading ends; sounds already loaded play at once. The instance, the resource manager and the
 * sounds folder are static and shared by all callers. release tears the pool down so the next use
 * builds a new one.
 */
package com.vivo.effectengine;

import android.media.AudioManager;
import android.media.SoundPool;
import android.text.TextUtils;
import android.util.SparseArray;

import com.vivo.effectengine.resourceloader.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import util.EffectEngineLog;
import util.EngineUtils;

public class SoundManager implements SoundPool.OnLoadCompleteListener {
    /**
     * These statics are shared. Each getInstance call repoints resourceManager at the caller's
     * resources, even when the instance already exists.
     */
    private static SoundManager instance = null;
    private static ResourceManager resourceManager = null;
    private static String soundDir = null;
    private AudioManager audioManager;
    /**
     * True once a pool build has been tried; playSound builds the pool lazily on first use.
     */
    private boolean initialized;
    /**
     * Params of the most recent load, used when a load completes with no entry in loadingParams.
     */
    private SoundParams pendingParams;
    private EngineWidgetRoot root;
    /**
     * Maps each stream id to the params it was started with, for stopping by name or on release.
     */
    private SparseArray playingStreams = new SparseArray();
    /**
     * Maps each sample id to the params waiting for that sample's load to finish.
     */
    private SparseArray loadingParams = new SparseArray();
    /**
     * Maps each sound name to its sample id, so a sound is loaded only once while its id is
     * nonzero.
     */
    private HashMap loadedSoundIds = new HashMap();
    private SoundPool soundPool;

    public static class SoundParams {
        public boolean exclusive;
        public boolean loop;
        public String soundName;
        public boolean stop;
        public float volume;

        public SoundParams(boolean exclusive, boolean loop, float volume) {
            this.loop = loop;
            this.exclusive = exclusive;
            // Volume is clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
            if (volume < 0.0f) {
                this.volume = 0.0f;
            } else if (volume > 1.0f) {
                this.volume = 1.0f;
            } else {
                this.volume = volume;
            }
        }

        public SoundParams(String resName, boolean exclusive, boolean loop, float volume, boolean stop) {
            this(exclusive, loop, volume);
            this.soundName = resName;
            this.stop = stop;
        }
    }

    public SoundManager(EngineWidgetRoot root, ResourceManager resMgr) {
        this.root = root;
        this.audioManager = (AudioManager) root.getContext().getSystemService("audio");
        resourceManager = resMgr;
    }

    /**
     * Clearing soundDir makes the next async load recompute it and clear its files again.
     */
    public static void resetSoundDir() {
        soundDir = null;
    }

    /**
     * Deletes every plain file under dir but keeps dir and all its subfolders, so the sounds
     * folder still exists afterwards.
     */
    private static void deleteRecursively(File dir) {
        if (dir != null && dir.exists()) {
            if (!dir.isDirectory()) {
                dir.delete();
            } else if (dir.listFiles() != null && dir.listFiles().length > 0) {
                for (File file : dir.listFiles()) {
                    deleteRecursively(file);
                }
            }
        }
    }

    /**
     * root and the audio service come from the first caller only; later callers change just
     * resourceManager.
     */
    public static synchronized SoundManager getInstance(EngineWidgetRoot root, ResourceManager resMgr) {
        SoundManager soundManager;
        synchronized (SoundManager.class) {
            if (instance == null) {
                instance = new SoundManager(root, resMgr);
            }
            soundManager = instance;
            resourceManager = resMgr;
            EffectEngineLog.logDebug("SoundManager", "getInstance() " + resMgr.getPath());
        }
        return soundManager;
    }

    private synchronized void initSoundPool() {
        if (!this.initialized) {
            try {
                // This is set before building, so a failed build is not retried until release
                // resets it.
                this.initialized = true;
                // Up to 10 streams can play at once.
                this.soundPool = new SoundPool.Builder().setMaxStreams(10).build();
                this.soundPool.setOnLoadCompleteListener(this);
            } catch (Exception e) {
                EffectEngineLog.logErrorWithThrowable("SoundManager", "init() ", e);
            }
        }
    }

    /**
     * Resolves both paths canonically, so names with '..' parts or absolute names that land
     * outside soundDir are refused. An empty name resolves to soundDir itself and is refused as
     * well. An IO failure also counts as outside. soundDir must be set first.
     */
    private static boolean isInsideSoundDir(String name) {
        try {
            String base = new File(soundDir).getCanonicalPath();
            String target = new File(soundDir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes the folder part of resPath and appends 'sounds': '/a/b/res.zip' gives '/a/b/sounds',
     * and a path with no slash gives the relative 'sounds'.
     */
    private void initSoundDir(String resPath) {
        if (soundDir == null) {
            soundDir = resPath.substring(0, resPath.lastIndexOf("/") + 1) + "sounds";
        }
    }

    /**
     * Returns the stream id of the first playing stream with this name, or -1.
     */
    private int findStreamId(String soundName) {
        int count = this.playingStreams.size();
        for (int i = 0; i < count; i++) {
            if (soundName.equals(((SoundParams) this.playingStreams.valueAt(i)).soundName)) {
                return this.playingStreams.keyAt(i);
            }
        }
        return -1;
    }

    private void playSoundImpl(int soundId, SoundParams params) {
        synchronized (this) {
            synchronized (this) {
                if (this.soundPool != null) {
                    try {
                        // A non-exclusive request stops and forgets every playing stream first,
                        // and this includes stop requests.
                        if (!params.exclusive) {
                            if (this.playingStreams.size() != 0) {
                                for (int i = 0; i < this.playingStreams.size(); i++) {
                                    this.soundPool.stop(this.playingStreams.keyAt(i));
                                }
                                this.playingStreams.clear();
                            }
                        }
                        // A stop request plays nothing; it ends the named stream if one is found.
                        if (params.stop) {
                            int streamId = findStreamId(params.soundName);
                            if (streamId != -1) {
                                this.soundPool.stop(streamId);
                                this.playingStreams.remove(streamId);
                            }
                        } else {
                            // Loop -1 repeats until stopped and 0 plays once. The returned stream
                            // id keys the params so stop requests and release can find the
                            // stream.
                            this.playingStreams.put(this.soundPool.play(soundId, params.volume, params.volume, 1, params.loop ? -1 : 0, 1.0f), params);
                        }
                    } catch (Exception e) {
                        EffectEngineLog.logErrorWithThrowable("SoundManager", "playSoundImp() ", e);
                    }
                }
            }
        }
    }

    public boolean isRingerNormal() {
        return this.audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    public void loadSoundFileAsync(final String soundName) {
        if (soundName != null) {
            // The copy runs on the engine worker thread, so the file may not exist yet when
            // playSound is first called.
            this.root.getEngineWorkerThread().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The first load after soundDir is unset picks the folder from the current
                    // resource path. It then creates the folder, or clears the files left in it.
                    if (SoundManager.soundDir == null) {
                        SoundManager.this.initSoundDir(SoundManager.resourceManager.getPath());
                        File soundDirFile = new File(SoundManager.soundDir);
                        if (!soundDirFile.exists()) {
                            soundDirFile.mkdir();
                            EffectEngineLog.logDebug("SoundManager", "run: mkdir " + SoundManager.soundDir);
                        } else {
                            SoundManager.deleteRecursively(soundDirFile);
                            EffectEngineLog.logDebug("SoundManager", "run: delete " + SoundManager.soundDir);
                        }
                    }
                    // Names that resolve outside soundDir are rejected before anything is read or
                    // written.
                    if (!SoundManager.isInsideSoundDir(soundName)) {
                        EffectEngineLog.logError("SoundManager", "loadAudioFile invalid sound name " + soundName);
                        return;
                    }
                    InputStream is = SoundManager.resourceManager.getInputStream(soundName);
                    EffectEngineLog.logDebug("SoundManager", "run: loadAudioFile getInputStream soundName " + soundName);
                    if (is != null) {
                        String str = soundName;
                        // Each folder of the sound's path is created under soundDir in turn.
                        if (str.contains("/")) {
                            // For 'ui/click/tap.ogg' this makes soundDir/ui and then
                            // soundDir/ui/click, with one mkdir per level because mkdir creates no
                            // parents.
                            String parent = str.substring(0, str.indexOf("/"));
                            String subDir = SoundManager.soundDir + "/" + parent;
                            File parentDir = new File(subDir);
                            if (!parentDir.exists()) {
                                parentDir.mkdir();
                            }
                            String tempStr = str.substring(str.indexOf("/") + 1);
                            while (tempStr.contains("/")) {
                                String childDir = subDir + "/" + tempStr.substring(0, tempStr.indexOf("/"));
                                File childDirFile = new File(childDir);
                                if (!childDirFile.exists()) {
                                    childDirFile.mkdir();
                                }
                                subDir = childDir;
                                tempStr = tempStr.substring(tempStr.indexOf("/") + 1);
                            }
                        }
                        String path = SoundManager.soundDir + "/" + soundName;
                        EffectEngineLog.logDebug("SoundManager", "run: fos start " + path);
                        FileOutputStream out = null;
                        // Copies in 4096-byte chunks until read returns 0 or less. On any error
                        // the partial file is deleted so it is not loaded later.
                        try {
                            out = new FileOutputStream(path);
                            byte[] buff = new byte[4096];
                            while (true) {
                                int length = is.read(buff);
                                if (length <= 0) {
                                    break;
                                }
                                out.write(buff, 0, length);
                            }
                            out.flush();
                            EffectEngineLog.logInfo("SoundManager", path + "loadAudioFile success! file exist " + EngineUtils.isFileExist(path));
                        } catch (Exception e) {
                            EffectEngineLog.logError("SoundManager", "loadAudioFile fail!, " + e.toString());
                            new File(path).delete();
                        } finally {
                            // Both streams are closed whatever the outcome; a close failure is
                            // only logged.
                            try {
                                is.close();
                                if (out != null) {
                                    out.close();
                                }
                            } catch (Exception e2) {
                                EffectEngineLog.logErrorWithThrowable("SoundManager", "loadAudioFile close ", e2);
                            }
                        }
                    }
                }
            });
        }
    }

    public synchronized void playSound(String soundName, SoundParams params) {
        Integer currentSoundId;
        // Non-empty names go on only in normal ringer mode.
        if (TextUtils.isEmpty(soundName) || isRingerNormal()) {
            if (!this.initialized) {
                initSoundPool();
            }
            try {
                // Sound plays only in MODE_NORMAL, so nothing plays during calls or ringing.
                if (!(this.soundPool == null || this.audioManager == null || this.audioManager.getMode() != AudioManager.MODE_NORMAL)) {
                    Integer soundId = (Integer) this.loadedSoundIds.get(soundName);
                    // A missing or zero id means the sound is not loaded. Loading is started and
                    // playback waits for onLoadComplete, with the params kept by sample id. A
                    // loaded sound plays at once.
                    if (soundId == null || soundId.intValue() == 0) {
                        this.pendingParams = params;
                        currentSoundId = Integer.valueOf(this.soundPool.load(soundDir + "/" + soundName, 1));
                        this.loadedSoundIds.put(soundName, currentSoundId);
                        EffectEngineLog.logInfo("SoundManager", "playSound soundId = " + currentSoundId + ", " + soundName);
                        this.loadingParams.put(currentSoundId.intValue(), params);
                    } else {
                        playSoundImpl(soundId.intValue(), params);
                        return;
                    }
                }
            } catch (Exception e) {
                EffectEngineLog.logError("SoundManager", "fail to load sound " + soundName);
                // Dropping the name lets the next playSound try loading again.
                this.loadedSoundIds.remove(soundName);
            }
        }
    }

    /**
     * Only looping streams are stopped before release. Clearing instance makes the next
     * getInstance build a new manager. initialized is reset even without a pool, so the next play
     * builds one.
     */
    public synchronized void release() {
        if (this.initialized) {
            if (this.soundPool != null) {
                try {
                    for (int i = 0; i < this.playingStreams.size(); i++) {
                        if (((SoundParams) this.playingStreams.valueAt(i)).loop) {
                            this.soundPool.stop(this.playingStreams.keyAt(i));
                        }
                    }
                    this.loadingParams.clear();
                    this.playingStreams.clear();
                    this.loadedSoundIds.clear();
                    // The listener is detached before release so no later completion reaches this
                    // manager.
                    this.soundPool.setOnLoadCompleteListener(null);
                    this.soundPool.release();
                    this.soundPool = null;
                    instance = null;
                } catch (Exception e) {
                    EffectEngineLog.logErrorWithThrowable("SoundManager", "release() ", e);
                }
            }
            this.initialized = false;
        }
    }

    @Override // android.media.SoundPool.OnLoadCompleteListener
    public void onLoadComplete(SoundPool sp, int sampleId, int status) {
        EffectEngineLog.logInfo("SoundManager", "onLoadComplete status = " + status + ", sampleId = " + sampleId);
        // A nonzero status is a failed load, so the name mapped to that sample id is dropped and
        // the next playSound loads it again. The loop breaks right after removing, so the iterator
        // is not advanced over a changed map.
        if (status != 0) {
            Iterator it = this.loadedSoundIds.keySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String key = (String) it.next();
                if (((Integer) this.loadedSoundIds.get(key)).intValue() == sampleId) {
                    this.loadedSoundIds.remove(key);
                    break;
                }
            }
        } else {
            // On success the params stored for the sample are used; pendingParams covers a sample
            // with no stored entry.
            SoundParams params = (SoundParams) this.loadingParams.get(sampleId);
            if (params == null) {
                params = this.pendingParams;
            }
            if (params != null) {
                playSoundImpl(sampleId, params);
            }
        }
        // The entry is removed on success and failure alike.
        this.loadingParams.remove(sampleId);
    }
}
