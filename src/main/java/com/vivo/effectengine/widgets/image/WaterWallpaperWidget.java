/*
 * Draws the image through a grid mesh that a two-buffer ripple simulation bends, optionally
 * tinting raised cells with a colour. A main-looper Handler drives the simulation: each ripple
 * message runs one step, which moves mesh vertices from the current heights, computes the next
 * heights and swaps the two arrays. Touches, or random timed drops in non-widget mode, seed
 * heights around a point. In widget mode one drop runs at a time between acquiring and releasing
 * the root run state "WaterWallpaper". The last step of a widget drop sets idle again and frees
 * the state. pause and resume stop and restart the scheduled messages.
 */
package com.vivo.effectengine.widgets.image;

import util.EffectEngineLog;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.WidgetException;

import java.util.Random;

import org.w3c.dom.Element;

public class WaterWallpaperWidget extends ImageWidget {

    private Paint paint = new Paint();
    /**
     * Vertices drawn by drawBitmapMesh, stored as x,y pairs row by row; baseVertices keeps the
     * undisturbed grid positions.
     */
    private float[] meshVertices;
    private float[] baseVertices;

    /**
     * Height per grid vertex, indexed [x][y]; stepWaves swaps this array with nextWaveHeights
     * every step.
     */
    private int[][] waveHeights; 
    private int[][] nextWaveHeights;
    private boolean hasColor;
    private int colorRed;
    private int colorGreen;
    private int colorBlue;

    private float centerX;
    private float centerY;

    private Expression xMeshExpression;
    private Expression yMeshExpression;
    private Expression torsionExpression;
    /**
     * Counts 50 per ripple step; in widget mode a drop is cut off when it reaches 3000, which is
     * 60 steps.
     */
    private long elapsedTime = 0;
    /**
     * True when no widget-mode drop is running; onTouch only starts a new drop while it is true.
     */
    private boolean idle = true;

    private final static int MSG_DROP_STONE = 6000;
    private final static int MSG_RIPPLE = 6001;
    /**
     * Built on the main looper, so every drop and ripple step runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DROP_STONE:
                    // 计算出一个落点的坐标
                    float dropX = WaterWallpaperWidget.this.getWidth() * random.nextFloat();
                    float dropY = WaterWallpaperWidget.this.getHeight() * random.nextFloat();
                    // 计算浪花大小
                    int waveSize = (int) (160 * density * random.nextFloat());
                    // waveSize is between 0 and 160 * density, for example up to 480 when density
                    // is 3.
                    dropStone(dropX, dropY, waveSize);
                    // 每隔一段时间在随机位置产生一个浪花
                    sendEmptyMessageDelayed(MSG_DROP_STONE, (long) (6000 * random.nextFloat()));
                    break;
                case MSG_RIPPLE:
                    // No break here: after the step the case continues into default, which breaks.
                    elapsedTime = elapsedTime + 50;
                    stepWaves();
                default:
                    break;
            }
        }
    };
    /**
     * Field initialisers run after the super constructor, so mRoot is already set here.
     */
    private float density = mRoot.getContext().getResources().getDisplayMetrics().density;

    /**
     * 顶点缩放的基准值
     */
    private float dampingScale = 2400 * density;

    /**
     * Seeded from the clock, so the random drop positions and delays differ between runs.
     */
    private Random random = new Random(System.currentTimeMillis());

    private float cellWidth;
    private float cellHeight;

    /**
     * Delay in milliseconds between ripple steps.
     */
    private final static int ANIM_DURATION = 30;

    public WaterWallpaperWidget(final Element element, final EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        parserElement(element);
    }

    /**
     * Reads the mesh size, torsion and optional colour, then builds the mesh. The expressions must
     * be in place before initMesh evaluates them.
     */
    private void parserElement(Element element) throws WidgetException {
        if (element == null) {
            throw new WidgetException("null element or null root");
        }
        xMeshExpression = Expression.build(element.getAttribute("xmesh"), mRoot);
        yMeshExpression = Expression.build(element.getAttribute("ymesh"), mRoot);
        torsionExpression = Expression.build(element.getAttribute("torsion"), mRoot);
        String colorStr = element.getAttribute("color");
        // A colour string that fails to parse is only logged and leaves hasColor false, so no tint
        // is drawn.
        try {
            if (!TextUtils.isEmpty(colorStr)) {
                int color = Color.parseColor(colorStr);
                hasColor = true;
                colorRed = Color.red(color);
                colorGreen = Color.green(color);
                colorBlue = Color.blue(color);
            }
        } catch (Exception e) {
            EffectEngineLog.logWarning("WaterWallpaper", "parser color error : " + e);
        }
        initMesh();
    }

    /**
     * 在指定位置产生一个浪花（也就是把某点周围的高度设置为指定的值）
     * @param dropX 浪花产生横坐标
     * @param dropY 浪花产生纵坐标
     * @param fludSize 该点高度的值
     */
    private void dropStone(float dropX, float dropY, int fludSize) {
        // 由于每个格子的高度是保存在一个二维数组，所以得到具体的位置
        int cellX = (int) (dropX / cellWidth);
        // Point to grid cell: with cellWidth 54, dropX 300 gives cellX 5.
        int cellY = (int) (dropY / cellHeight);
        // The centre cell and its eight neighbours are raised to the same height.
        if (cellX >= 0 && cellY >= 0) {
            try {
                // On an edge cell an index such as cellX - 1 = -1 throws; it is logged, and the
                // cells already written keep their heights.
                waveHeights[cellX][cellY] = fludSize;
                waveHeights[cellX + 1][cellY] = fludSize;
                waveHeights[cellX][cellY + 1] = fludSize;
                waveHeights[cellX + 1][cellY + 1] = fludSize;
                waveHeights[cellX - 1][cellY - 1] = fludSize;
                waveHeights[cellX][cellY - 1] = fludSize;
                waveHeights[cellX + 1][cellY - 1] = fludSize;
                waveHeights[cellX - 1][cellY] = fludSize;
                waveHeights[cellX - 1][cellY + 1] = fludSize;
            } catch (Exception e) {
                EffectEngineLog.logErrorWithThrowable("WaterWallpaper", "dropStone", e);
            }
            // Any pending ripple step is removed first, so only one step chain runs after each
            // drop.
            handler.removeMessages(MSG_RIPPLE);
            handler.sendEmptyMessage(MSG_RIPPLE);
        }
    }

    private void dropOnMove(MotionEvent event) {
        float touchSize = event.getPressure();
        // Height grows with torsion, density and pressure: torsion 1, density 3 and pressure 1
        // give 1 * 20 * 3 * 1.5 = 90.
        dropStone(event.getX(), event.getY(), (int) (evaluate(torsionExpression) * 20.0 * density * (1 + touchSize / 2)));
    }

    private void dropOnRelease(MotionEvent event) {
        float touchSize = event.getPressure();
        dropStone(event.getX(), event.getY(), (int) (evaluate(torsionExpression) * 20.0 * density * (1 + touchSize / 2)));
    }

    /**
     * 初始化网格数组，保存了网格的坐标
     */
    private void initMesh() {
        // xmesh and ymesh are the numbers of columns and rows, so the vertex grid has one more of
        // each; 20 by 40 gives 21 * 41 * 2 = 1722 floats.
        int xCount = (int) evaluate(xMeshExpression);
        int yCount = (int) evaluate(yMeshExpression);
        // 顶点个数=(xCount + 1) * (yCount + 1)
        int mesh_size = (xCount + 1) * (yCount + 1) * 2;
        // 保存每个顶点的横坐标和纵坐标，所以大小为mesh_size
        meshVertices = new float[mesh_size];
        baseVertices = new float[mesh_size];
        // 保存每格波纹的高度
        waveHeights = new int[xCount + 1][yCount + 1];
        nextWaveHeights = new int[xCount + 1][yCount + 1];
        int index = 0;
        float rootWidth = mRoot.getScreenWidth();
        float rootHeight = mRoot.getScreenHeight();
        centerX = rootWidth / 2;
        centerY = rootHeight / 2;
        // Cells split the root screen size evenly, so the mesh covers the whole screen.
        cellWidth = rootWidth / xCount;
        cellHeight = rootHeight / yCount;
        for (int y = 0; y <= yCount; y++) {
            float fy = cellHeight * y;
            // 上下两行，左右两个点可以确定一个矩形，所以上下两行各有xCount + 1个顶点
            for (int x = 0; x <= xCount; x++) {
                float fx = cellWidth * x;
                // Vertices are written row by row with x inner, the layout drawBitmapMesh reads.
                meshVertices[index] = baseVertices[index] = fx;
                index++;
                meshVertices[index] = baseVertices[index] = fy;
                index++;
            }
        }
    }

    private void updateMeshVertices() {
        int xCount = (int) evaluate(xMeshExpression);
        int yCount = (int) evaluate(yMeshExpression);
        // Only interior vertices move; the border rows and columns stay on their base positions.
        for (int y = 1; y < yCount; y++) {
            for (int x = 1; x < xCount; x++) {
                // Same row-major pair index as initMesh: x 3, y 2 in a 21-wide grid gives (2 * 21
                // + 3) * 2 = 90.
                int index = (y * (xCount + 1) + x) * 2;
                int hei = waveHeights[x][y];
                if (hei !=0) {
                    float ripple = dampingScale;
                    // A positive height pushes the vertex away from the screen centre:
                    // dampingScale 7200 and height 480 give scale 7200 / 6720, about 1.07.
                    float scale = ripple / (ripple - hei);
                    meshVertices[index] = centerX + scale * (baseVertices[index] - centerX);
                    index++;
                    meshVertices[index] = centerY + scale * (baseVertices[index] - centerY);
                }
                else {
                    // A zero height puts the vertex back on its base position once the ripple has
                    // died out.
                    meshVertices[index] = baseVertices[index];
                    index++;
                    meshVertices[index] = baseVertices[index];
                }
            }
        }
    }

    /**
     * Runs one ripple step, moving the vertices from the current heights and then writing the next
     * heights into the other buffer. It schedules the next step, a new random drop or the end of
     * the widget run.
     */
    private void stepWaves() {
        // 每次一波纹动画，都需要完成一次顶点坐标的更新
        updateMeshVertices();
        boolean running = false;
        // 先算出这一次所有点的高度
        int xCount = (int) evaluate(xMeshExpression);
        int yCount = (int) evaluate(yMeshExpression);
        for (int y = 0; y <= yCount; y++) {
            for (int x = 0; x <= xCount; x++) {
                // Neighbour indices are clamped to the grid, so edge vertices reuse their own row
                // or column instead of reading past the array.
                int y1 = y - 1 < 0 ? 0 : y - 1;
                int y2 = y + 1 > yCount ? yCount : y + 1;
                int x1 = x - 1 < 0 ? 0 : x - 1;
                int x2 = x + 1 > xCount ? xCount : x + 1;
                // Half the sum of the four neighbours minus the height from two steps back, which
                // nextWaveHeights still holds before it is overwritten: neighbours 160, 0, 0, 0
                // and 0 give 80.
                int newHei = ((waveHeights[x1][y] 
                        +  waveHeights[x2][y] 
                        +  waveHeights[x][y1]
                        +  waveHeights[x][y2]) >> 1) - nextWaveHeights[x][y];
                // Damping removes about 1/64 of the height per step: 80 becomes 80 - 1 = 79.
                newHei = newHei - (newHei >> 6);
                nextWaveHeights[x][y] = newHei;
                // Any positive height keeps the ripple going; zero or negative results are stored
                // as 0.
                if (newHei > 0) {
                    running = true;
                }
                else {
                    nextWaveHeights[x][y] = 0;
                }
            }
        }
        // In widget mode a ripple still running after 60 steps is stopped here.
        if (mRoot.isWidget() && running && elapsedTime >= 3000) {
            elapsedTime = 0;
            running = false;
        }
        // 交换数组引用
        int[][] temp = waveHeights;
        // After the swap waveHeights holds the new heights and nextWaveHeights the previous ones,
        // which the next step subtracts.
        waveHeights = nextWaveHeights;
        nextWaveHeights = temp;
        if (running) {
            handler.sendEmptyMessageDelayed(MSG_RIPPLE, ANIM_DURATION);
        }
        else {
            // Without widget mode a finished ripple leads to a new random drop within 2 seconds.
            if (!mRoot.isWidget()) {
                handler.removeMessages(MSG_DROP_STONE);
                handler.sendEmptyMessageDelayed(MSG_DROP_STONE, (long) (2000 * random.nextFloat()));
            }
            else {
                // The widget run ends here: idle is set again so the next touch can start a drop,
                // and the run state from onTouch is released.
                elapsedTime = 0;
                idle = true;
                mRoot.releaseRunState("WaterWallpaper");
            }
        }
    }

    @Override
    public void doRender(Canvas canvas) {
        int xCount = (int) evaluate(xMeshExpression);
        int yCount = (int) evaluate(yMeshExpression);
        // In widget mode the bitmap is loaded on demand if none is loaded yet.
        if (mRoot.isWidget() && mCurrentBitmap == null) {
            updateBitmap(false);
        }
        if (mCurrentBitmap == null || mCurrentBitmap.isRecycled())
            return;
        // The mesh is xCount by yCount cells, matching the (xCount + 1) * (yCount + 1) vertices
        // from initMesh.
        canvas.drawBitmapMesh(mCurrentBitmap, xCount, yCount, meshVertices, 0, null, 0, null);
        if (hasColor) {
            for (int y = 1; y < yCount; y++) {
                for (int x = 1; x < xCount; x++) {
                    int hei = waveHeights[x][y];
                    if (hei > 0) {
                        // Alpha is the height divided by 64: a height of 6400 gives alpha 100.
                        paint.setColor(Color.argb(hei >> 6, colorRed, colorGreen, colorBlue));
                        float startX = x * cellWidth;
                        float startY = y * cellHeight;
                        canvas.drawRect(startX, startY, startX + cellWidth, startY + cellHeight, paint);
                    }
                }
            }
        }
    }

    @Override
    public void hiboardQuit() {
        super.hiboardQuit();
        // Rebuilding the mesh clears both height buffers and puts every vertex back on its base
        // position.
        initMesh();
        idle = true;
        elapsedTime = 0;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (mRoot.isWidget()) {
                    // A release while a drop is still running is logged and ignored, so one run
                    // state is held at a time.
                    if (!idle) {
                        EffectEngineLog.logWarning("WaterWallpaper", "not finish!");
                        break;
                    }
                    idle = false;
                    mRoot.acquireRunState("WaterWallpaper");
                }
                dropOnRelease(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // In widget mode only a release makes a drop; moves are ignored.
                if (mRoot.isWidget()) {
                    break;
                }
                dropOnMove(event);
                break;
            default:
                break;
        }
        // Returns false whatever the action.
        return false;
    }

    @Override
    public void pause() {
        // Every pending drop and ripple message is removed, which stops the simulation until
        // resume.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void resume() {
        // Without widget mode resume starts random drops again; in widget mode it only continues a
        // drop that was running.
        if (!mRoot.isWidget()) {
            handler.sendEmptyMessageDelayed(MSG_DROP_STONE, (long) (2000 * random.nextFloat()));
        }
        else {
            if (!idle) {
                handler.sendEmptyMessageDelayed(MSG_RIPPLE, ANIM_DURATION);
            }
        }
    }
}
