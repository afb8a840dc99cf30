/*
 * Plays a muted video from a layout element in a full-size VideoView instead of drawing on the
 * canvas. The constructor reads the looping and play attributes and sizes the view from the
 * animation or the screen. It also has a worker thread copy the source out of the resource manager
 * into a folder on external storage. After the copy, playRunnable is posted to the root's handler
 * to set the URI and, if the widget is resumed, start playback and progressRunnable's polling. The
 * resumed flag, set by resume and cleared by pause, gates each start and the polling loop, and
 * videoLoaded lets resume retry a failed copy.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.resourceloader.ResourceManager;
import util.EffectEngineLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Element;

public class VideoWidget extends AnimatedWidget {
    /**
     * Folder on external storage that receives copied videos, set once by initVideoDir on the
     * worker thread.
     */
    private String videoDir;
    /**
     * Full path of the copied file, which is videoDir plus the source path. It is written on the
     * worker thread and read by playRunnable and playVideo.
     */
    private String videoPath;
    /**
     * loadAttributes overwrites this, setting true when the looping attribute is absent or empty.
     */
    private boolean looping = false;
    private boolean autoPlay = false;
    /**
     * True between resume and pause. It gates starting playback, the restart in onCompletion and
     * the re-posting of progressRunnable.
     */
    private boolean resumed = false;
    /**
     * Set true by the worker thread after a successful copy and false after a failed one. resume
     * retries the load while it is false.
     */
    private boolean videoLoaded;
    private FullSizeVideoView videoView;
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // The constructor calls loadVideo before it assigns videoView, so the view is checked
            // before use.
            if (VideoWidget.this.videoView != null) {
                try {
                    VideoWidget.this.videoView.setVideoURI(Uri.parse(VideoWidget.this.videoPath));
                    // When the widget is not resumed, only the URI is set, and a later resume
                    // starts playback.
                    if (VideoWidget.this.resumed) {
                        VideoWidget.this.videoView.start();
                        VideoWidget.this.progressRunnable.run();
                    }
                } catch (Exception e) {
                    EffectEngineLog.logWarning("VideoWidget", "play video error : " + e);
                }
            }
        }
    };
    // Polls until playback has actually started, then hides the background widget.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A position above 0 means playback has really begun. Otherwise the check is re-posted
            // every 100 ms while resumed, and it stops once pause clears resumed.
            if (VideoWidget.this.videoView.getCurrentPosition() > 0) {
                VideoWidget.this.mRoot.hideBgWidget();
                // This also drops any second queued copy, since both resume and playRunnable post
                // this runnable.
                VideoWidget.this.mRoot.getHandler().removeCallbacks(VideoWidget.this.progressRunnable);
            } else if (VideoWidget.this.resumed) {
                VideoWidget.this.mRoot.getHandler().postDelayed(VideoWidget.this.progressRunnable, 100);
            }
        }
    };
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            VideoWidget.this.videoView.setVisibility(View.GONE);
        }
    };

    public VideoWidget(Element element, EngineWidgetRoot engineWidget) throws WidgetException {
        super(element, engineWidget);
        loadAttributes(element);
        String src = this.mAni.getSrc();
        // videoPath is written only by the worker task queued here, so the URI check below finds a
        // path only if that task has already finished.
        loadVideo(src);
        this.videoView = new FullSizeVideoView(this.mRoot.getContext());
        try {
            // Looked up by reflection so a missing method only logs. With
            // AudioManager.AUDIOFOCUS_NONE, playback does not take audio focus. The volume is
            // also muted in onPrepared.
            Method declaredMethod = VideoView.class.getDeclaredMethod("setAudioFocusRequest", Integer.TYPE);
            declaredMethod.invoke(this.videoView, AudioManager.AUDIOFOCUS_NONE);
        } catch (Exception e) {
            EffectEngineLog.logError("VideoWidget", "Fail to invoke VideoView setAudioFocusRequest: " + e.toString());
        }
        float matrixScale = engineWidget.getMatrixScale();
        // A size of 0 or less falls back to the screen size. For example, width 0 with a screen
        // width of 540 and a matrix scale of 2.0 gives a 1080 px wide view.
        float width = this.mAni.getWidth() > 0.0f ? this.mAni.getWidth() : engineWidget.getScreenWidth();
        float height = this.mAni.getHeight() > 0.0f ? this.mAni.getHeight() : engineWidget.getScreenHeight();
        this.videoView.setLayoutParams(new RelativeLayout.LayoutParams((int) (width * matrixScale), (int) (height * matrixScale)));
        if (!TextUtils.isEmpty(this.videoPath)) {
            this.videoView.setVideoURI(Uri.parse(this.videoPath));
        }
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Volume 0 on both channels keeps the video silent.
                mediaPlayer.setVolume(0.0f, 0.0f);
            }
        });
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                EffectEngineLog.logInfo("VideoWidget", "onCompletion, resume is " + VideoWidget.this.resumed + ", this is " + VideoWidget.this);
                // The looping flag is re-applied to the player on each completion. Without
                // looping, playback pauses and rewinds to position 0, and with looping it restarts
                // only while resumed.
                mediaPlayer.setLooping(VideoWidget.this.looping);
                if (!VideoWidget.this.looping) {
                    VideoWidget.this.videoView.pause();
                    VideoWidget.this.videoView.seekTo(0);
                } else if (VideoWidget.this.resumed) {
                    VideoWidget.this.videoView.start();
                }
            }
        });
        this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true marks the error as handled, so the VideoView does not run its own
                // error handling or fire the completion listener.
                return true;
            }
        });
    }

    /**
     * Deletes every regular file under the given file, descending into subdirectories. Directories
     * themselves, including the top one, stay in place.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (!file.isDirectory()) {
            file.delete();
        } else if (file.listFiles() == null || file.listFiles().length <= 0) {
        } else {
            for (File file2 : file.listFiles()) {
                deleteRecursively(file2);
            }
        }
    }

    private void initVideoDir(String str) {
        // videoDir becomes the .videos folder at the external storage root, whatever path is
        // passed in.
        if (this.videoDir == null) {
            str.lastIndexOf("/");
            this.videoDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.videos";
        }
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. For example, "clips/a.mp4"
     * maps under videoDir and gives true, while "../a.mp4" maps beside it and gives false. An
     * IOException also gives false.
     */
    private boolean isInsideVideoDir(String name) {
        try {
            String base = new File(this.videoDir).getCanonicalPath();
            String target = new File(this.videoDir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void loadAttributes(Element element) {
        String loopingAttr = element.getAttribute("looping");
        if (!TextUtils.isEmpty(loopingAttr)) {
            // parseBoolean gives true only for "true" in any letter case, so any other text turns
            // looping off.
            this.looping = Boolean.parseBoolean(loopingAttr);
            EffectEngineLog.logInfo("VideoWidget", "loadAttibutes:mLooping is " + this.looping);
        } else {
            this.looping = true;
        }
        EffectEngineLog.logInfo("VideoWidget", "mLooping is " + this.looping);
        String playAttr = element.getAttribute("play");
        if (!TextUtils.isEmpty(playAttr)) {
            this.autoPlay = Boolean.parseBoolean(playAttr);
        }
    }

    /**
     * Does nothing on an empty str. On the worker thread it also stops without playing when str
     * resolves outside videoDir or the resource manager gives no stream.
     */
    private void loadVideo(final String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        this.mRoot.getEngineWorkerThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (VideoWidget.this.videoDir == null) {
                    VideoWidget.this.initVideoDir(VideoWidget.this.mRoot.getResourceManager().getPath());
                }
                if (!VideoWidget.this.isInsideVideoDir(str)) {
                    EffectEngineLog.logError("VideoWidget", "video path outside video dir: " + str);
                    return;
                }
                ResourceManager resourceManager = VideoWidget.this.mRoot.getResourceManager();
                InputStream inputStream;
                if (resourceManager != null) {
                    inputStream = resourceManager.getInputStream(str);
                } else {
                    inputStream = null;
                }
                if (inputStream == null) {
                    return;
                }
                // An existing folder has all its files removed first, so the copy below always
                // starts from an emptied folder.
                File dir = new File(VideoWidget.this.videoDir);
                if (!dir.exists()) {
                    dir.mkdir();
                } else {
                    deleteRecursively(dir);
                }
                // mkdir creates one level at a time, so each parent is made in turn. For
                // "a/b/c.mp4" the loop creates videoDir/a, then videoDir/a/b, and stops at
                // "c.mp4".
                if (str.contains("/")) {
                    int indexOf = str.indexOf("/");
                    String parentPath = VideoWidget.this.videoDir + "/" + str.substring(0, indexOf);
                    File subDir = new File(parentPath);
                    if (!subDir.exists()) {
                        subDir.mkdir();
                    }
                    for (String rest = str.substring(indexOf + 1); rest.contains("/"); rest = rest.substring(rest.indexOf("/") + 1)) {
                        parentPath = parentPath + "/" + rest.substring(0, rest.indexOf("/"));
                        File nestedDir = new File(parentPath);
                        if (!nestedDir.exists()) {
                            nestedDir.mkdir();
                        }
                    }
                }
                VideoWidget.this.videoPath = VideoWidget.this.videoDir + "/" + str;
                EffectEngineLog.logInfo("VideoWidget", "loadVideoFiles " + VideoWidget.this.videoPath);
                FileOutputStream stream = null;
                try {
                    // If the file already exists, nothing is copied and playRunnable is not
                    // posted, though the finally block still closes the input stream.
                    if (new File(VideoWidget.this.videoPath).exists()) {
                        return;
                    }
                    // Copy the video out of the resource package so the VideoView can play it from a file.
                    stream = new FileOutputStream(VideoWidget.this.videoPath);
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = inputStream.read(buffer);
                        // read returns -1 at end of stream, and a return of 0 also ends the copy.
                        if (read <= 0) {
                            break;
                        }
                        stream.write(buffer, 0, read);
                    }
                    stream.flush();
                    // Playback is handed to the root's handler instead of running on this worker
                    // thread, and videoLoaded is set only after this post.
                    VideoWidget.this.mRoot.getHandler().post(VideoWidget.this.playRunnable);
                    EffectEngineLog.logInfo("VideoWidget", "loadVideoFiles success!");
                    VideoWidget.this.videoLoaded = true;
                } catch (Exception e) {
                    EffectEngineLog.logError("VideoWidget", "loadAudioFile fail!, " + e.toString());
                    VideoWidget.this.videoLoaded = false;
                } finally {
                    try {
                        // The input stream is closed on every path once it has been obtained,
                        // including success, early return and failure.
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Left empty, as are render, reset and tick, because the picture comes from the VideoView
     * rather than from canvas drawing.
     */
    @Override
    public void doRender(Canvas canvas) {
    }

    public FullSizeVideoView getVideoView() {
        return this.videoView;
    }

    @Override
    public void pause() {
        super.pause();
        // Clearing resumed also stops progressRunnable's re-posting and keeps onCompletion from
        // restarting a looping video.
        this.resumed = false;
        FullSizeVideoView fullSizeVideoView = this.videoView;
        if (fullSizeVideoView != null) {
            fullSizeVideoView.pause();
            EffectEngineLog.logInfo("VideoWidget", "pause, this is " + this);
        }
    }

    @Override
    public void render(Canvas canvas) {
    }

    @Override
    public void reset(long time) {
    }

    @Override
    public void resume() {
        super.resume();
        this.resumed = true;
        EffectEngineLog.logInfo("VideoWidget", "resume " + (this.videoView != null) + "  ,LoadVideoSuccess before: " + this.videoLoaded + ", this is " + this);
        // Retries a load that failed. The check is repeated on the worker thread, after any load
        // already queued there.
        if (!this.videoLoaded) {
            final String src = this.mAni.getSrc();
            this.mRoot.getEngineWorkerThread().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!VideoWidget.this.videoLoaded) {
                        loadVideo(src);
                    }
                }
            });
        }
        FullSizeVideoView fullSizeVideoView = this.videoView;
        if (fullSizeVideoView != null) {
            // Visibility is restored here because showFallbackAndPause hides the view through
            // hideRunnable.
            fullSizeVideoView.setVisibility(View.VISIBLE);
            this.videoView.start();
            this.mRoot.getHandler().post(this.progressRunnable);
        }
    }

    public void showFallbackAndPause() {
        this.mRoot.showBgWidget();
        // The background widget is shown at once and the video view is hidden 20 ms later, while
        // the pause takes effect immediately.
        this.mRoot.getHandler().postDelayed(this.hideRunnable, 20L);
        this.videoView.pause();
    }

    public void suspendVideo() {
        FullSizeVideoView fullSizeVideoView = this.videoView;
        if (fullSizeVideoView != null) {
            // VideoView.suspend releases the underlying media player.
            fullSizeVideoView.suspend();
        }
    }

    @Override
    public void tick(long time) {
    }

    public void playVideo(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return;
            }
            // A match on the path suffix while resumed only restarts the current file. For
            // example, videoPath ".../.videos/a/b.mp4" matches str "b.mp4".
            if (this.videoPath != null && this.videoPath.endsWith(str) && this.resumed) {
                EffectEngineLog.logInfo("VideoWidget", "playVideo, this is " + this);
                this.videoView.start();
                return;
            }
            // Any other case goes through loadVideo, which clears videoDir's files and copies str
            // again before posting playRunnable.
            loadVideo(str);
        } catch (Exception e) {
            EffectEngineLog.logError("VideoWidget", "playVideo error : " + e.getMessage());
        }
    }
}
