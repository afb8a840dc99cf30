/*
 * Lets a user drag and pinch-zoom an image inside a fixed frame while the root is in edit mode,
 * and keeps the resulting transform in the edit-mode config. Each touch event first reloads the
 * stored "<name>_matrix" into mTouchMatrix. It then applies the gesture relative to mStartMatrix,
 * corrects it with clampMatrix so the image still covers the frame, and writes the matrix back
 * through saveMatrix. Both draw paths read the same stored matrix into mImageMatrix. They clip to
 * the frame or to an optional polygon clip region, then concatenate the matrix, so the image moves
 * while the clip stays put.
 */
package com.vivo.effectengine.widgets.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.text.TextUtils
import android.view.MotionEvent
import com.vivo.effectengine.EngineWidgetRoot
import org.w3c.dom.Element
import util.EffectEngineLog
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

class GestureImageWidget(element: Element, root: EngineWidgetRoot) : ImageWidget(element, root) {
    /**
     * Matrix applied when drawing, rebuilt from the stored values on every draw call.
     */
    private val mImageMatrix = Matrix()
    /**
     * Matrix edited by gestures; onTouch reloads it from the stored values before handling each
     * event.
     */
    private val mTouchMatrix = Matrix()
    /**
     * Snapshot of mTouchMatrix taken when a drag or pinch starts; each move rebuilds from it, so
     * deltas are measured from the gesture start rather than added up frame by frame.
     */
    private val mStartMatrix = Matrix()

    // touch states
    private var touchMode = 0
    private val startPoint = PointF()
    private val midPoint = PointF()
    /**
     * Finger spacing at the start of a pinch; it is the divisor of the zoom ratio, and onTouch
     * only enters pinch mode when it is above 10.
     */
    private var startDistance = 1f
    /**
     * Lowest allowed X scale of mTouchMatrix; init sets it to 1, so the image cannot shrink below
     * its centred natural size.
     */
    private val mMinScale: Float
    /**
     * Frame in widget-local coordinates, (0, 0, mWidth, mHeight); onTouch sets it only once a
     * bitmap exists.
     */
    private val mViewRect = RectF()
    /**
     * Bitmap bounds after mapping through mTouchMatrix; updateImageRect fills it.
     */
    private val mImageRect = RectF()
    /**
     * True once a move has hidden the linked input-mask widget, so fadeOut runs once per gesture
     * and fadeIn runs only if it was hidden.
     */
    private var mInputMaskActive = false
    private val mTouchMatrixValues = FloatArray(16)
    private val mDrawMatrixValues = FloatArray(16)
    /**
     * Optional polygon, in local coordinates, that replaces the rectangular bounds in hitTest.
     */
    private var mTouchRegion: Region? = null
    /**
     * Optional polygon whose boundary path replaces the rectangular clip in both draw paths.
     */
    private var mClipRegion: Region? = null

    /**
     * 矫正图片坐标，防越界
     */
    private fun clampMatrix() {
        // Shifts the image so no edge of the frame shows, then enforces the minimum scale.
        // Example: view (0,0,100,100) and image (10,-20,210,80) give deltaX -10 and deltaY 20,
        // which moves the image to (0,0,200,100). Only one horizontal and one vertical correction
        // are made, with the left and top edges checked first.
        var deltaX = 0f
        var deltaY = 0f
        var shouldClamp = false
        updateImageRect()
        if (mImageRect.left > mViewRect.left) {
            // 向左拖动
            deltaX = mViewRect.left - mImageRect.left
            shouldClamp = true
        } else if (mImageRect.right < mViewRect.right) {
            // 向右拖动
            deltaX = mViewRect.right - mImageRect.right
            shouldClamp = true
        }
        if (mImageRect.top > mViewRect.top) {
            deltaY = mViewRect.top - mImageRect.top
            shouldClamp = true
        } else if (mImageRect.bottom < mViewRect.bottom) {
            deltaY = mViewRect.bottom - mImageRect.bottom
            shouldClamp = true
        }
        if (shouldClamp) {
            mTouchMatrix.postTranslate(deltaX, deltaY)
            updateImageRect()
        }

        // If the scale fell below the minimum, scale back up around where the bitmap's centre now
        // lands. Then clamp again, because scaling moves the edges.
        val scaleX = getMatrixScaleX(mTouchMatrix)
        if (scaleX < mMinScale) {
            val scaleCenter = PointF()
            val f = FloatArray(2)
            f[0] = mAniWidth / 2f
            f[1] = mAniHeight / 2f
            mTouchMatrix.mapPoints(f)
            scaleCenter[f[0]] = f[1]
            mTouchMatrix.postScale(
                mMinScale / scaleX, mMinScale / scaleX, scaleCenter.x,
                scaleCenter.y
            )
            updateImageRect()
            clampMatrix()
        }
    }

    /**
     * Reads MSCALE_X (index 0), which equals the zoom factor here because only translate and
     * uniform scale are applied.
     */
    private fun getMatrixScaleX(matrix: Matrix): Float {
        val arrayOfFloat = FloatArray(9)
        matrix.getValues(arrayOfFloat)
        return arrayOfFloat.get(0)
    }

    /**
     * Turns "x0,y0,x1,y1,..." into a closed polygon Region limited to (0,0)-(10000,10000). At
     * least three points and an even number of values are needed, so "0,0,100,0,0,100" makes a
     * triangle while five or fewer values, or an odd count, return null. A non-numeric entry
     * throws from toFloat, and init catches it.
     */
    private fun parseRegion(region: String): Region? {
        if (!TextUtils.isEmpty(region)) {
            val regionPoints: Array<String> =
                region.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            EffectEngineLog.logDebug(TAG, "regionConfig:${regionPoints.contentToString()}")
            val points = FloatArray(regionPoints.size)
            for (i in regionPoints.indices) {
                points[i] = regionPoints[i].toFloat()
            }
            EffectEngineLog.logDebug(TAG, "regionConfig points:${points.contentToString()}")
            if (points.size % 2 == 0 && points.size >= 6) {
                val path = Path()
                path.moveTo(points[0], points[1])
                for (i in 2 until points.size step 2) {
                    path.lineTo(points[i], points[i + 1])
                }
                path.close()
                val mRegion = Region()
                EffectEngineLog.logDebug(TAG, "regionConfig setup:$mRegion")
                mRegion.setPath(path, Region(0, 0, 10000, 10000))
                return mRegion
            }
        }
        return null
    }

    /**
     * @param point
     * @param event
     *
     * 计算两指中点坐标
     */
    private fun midpoint(point: PointF, event: MotionEvent) {
        // Stores the average of the first two pointers in local coordinates; pinch scaling uses it
        // as the pivot.
        val x = toLocalX(event.getX(0)) + toLocalX(event.getX(1))
        val y = toLocalY(event.getY(0)) + toLocalY(event.getY(1))
        point[x / 2] = y / 2
    }

    /**
     * Maps a raw event X into this widget's own space. In widget mode it adds the root translation
     * and divides by the event scale. Otherwise it divides by the root matrix scale, and again by
     * the edit-mode scale when editing. It then subtracts the parent's and the widget's left.
     * Example: x 300, matrix scale 2, no edit mode, parent left 20 and left 30 give 150 - 50 =
     * 100.
     */
    private fun toLocalX(x: Float): Float {
        var x = x
        val scale: Float
        if (mRoot.isWidget()) {
            scale = mRoot.getEventScale()
            x += mRoot.getTranslateX()
            x /= scale
        } else {
            x /= mRoot.getMatrixScale()
            if (mRoot.mIsEditMode) {
                x /= mRoot.mRootDisplay.editModeScale
            }
        }
        val parentLeft = if (mParent != null) mParent.parentLeft else 0f
        return x - parentLeft - getLeft()
    }

    /**
     * Same conversion as toLocalX for the vertical axis, using the translate Y and the top
     * offsets.
     */
    private fun toLocalY(y: Float): Float {
        var y = y
        val scale: Float
        if (mRoot.isWidget()) {
            scale = mRoot.getEventScale()
            y += mRoot.getTranslateY()
            y /= scale
        } else {
            y /= mRoot.getMatrixScale()
            if (mRoot.mIsEditMode) {
                y /= mRoot.mRootDisplay.editModeScale
            }
        }
        val parentTop = if (mParent != null) mParent.parentTop else 0f
        return y - parentTop - getTop()
    }

    /**
     * Stores the 9 matrix values as "a, b, ..." by removing the brackets from contentToString. The
     * value goes under "<name>_matrix" and also under the bound partner's name from mBindPairMap,
     * so both widgets draw with the same transform.
     */
    private fun saveMatrix(matrix: Matrix) {
        val values = FloatArray(9)
        matrix.getValues(values)
        EffectEngineLog.logDebug(TAG, "saveMatrix: $matrix")
        var valuesStr = values.contentToString()
        valuesStr = valuesStr.replace("\\[".toRegex(), "").replace("\\]".toRegex(), "")
        mRoot.getEditModeConfig().saveValueToFile(
            "${mName}_matrix",
            valuesStr,
            mRoot.getFormattedXmlPathHashCode()
        )
        mRoot.mIsEdited = true
        if (!TextUtils.isEmpty(mName)) {
            val borderName = mRoot.mBindPairMap?.get(mName)
            if (!TextUtils.isEmpty(borderName)) {
                mRoot.getEditModeConfig().saveValueToFile(
                    "${borderName}_matrix",
                    valuesStr,
                    mRoot.getFormattedXmlPathHashCode()
                )
            }
        }
    }

    private fun pointerDistance(event: MotionEvent): Float {
        val x = toLocalX(event.getX(0)) - toLocalX(event.getX(1))
        val y = toLocalY(event.getY(0)) - toLocalY(event.getY(1))
        return sqrt((x * x + y * y).toDouble()).toFloat()
    }

    /**
     * The polygon test truncates the coordinates to ints; without a polygon the test is the widget
     * rectangle, edges included.
     */
    private fun hitTest(x: Float, y: Float): Boolean {
        EffectEngineLog.logDebug(
            TAG,
            "touched: $x, $y $width $height mTouchRegion:$mTouchRegion"
        )
        return if (mTouchRegion != null) {
            mTouchRegion!!.contains(x.toInt(), y.toInt())
        } else {
            x >= 0 && x <= width && y >= 0 && y <= height
        }
    }

    /**
     * Records whether the last ACTION_DOWN hit this widget; when it missed, every later event of
     * that gesture is refused.
     */
    private var mTouchInside = true

    /**
     * Places the bitmap at natural size centred in the frame and maps it through mTouchMatrix.
     * Example: a 200x100 bitmap in a 100x100 widget gives (-50,0,150,100) before mapping. With no
     * bitmap the previous rect is kept.
     */
    private fun updateImageRect() {
        if (mCurrentBitmap == null) {
            return
        }
        val offsetX: Int = ((mBmpWidth - mWidth) / 2).toInt()
        val offsetY: Int = ((mBmpHeight - mHeight) / 2).toInt()
        mImageRect[-offsetX.toFloat(), -offsetY.toFloat(), (mBmpWidth.toInt() - offsetX).toFloat()] =
            (mBmpHeight.toInt() - offsetY).toFloat()

        EffectEngineLog.logDebug(TAG, "updateImageRect before: $mImageRect")
        mTouchMatrix.mapRect(mImageRect)
        EffectEngineLog.logDebug(TAG, "updateImageRect after: $mImageRect")
    }

    /**
     * @param canvas
     * @param bmp 没有Mask的绘制
     */
    override fun drawBitmapNoMask(canvas: Canvas, bmp: Bitmap, left: Int, top: Int) {
        // Draws directly onto the target canvas with the stored matrix. Nine-patch images are
        // stretched to the frame without the matrix and return before any save, so no restore is
        // needed on that path.
        var left = left
        var top = top
        val matrixValues = mRoot.getEditModeConfig()
            .getValueFromFile("${mName}_matrix", mRoot.getFormattedXmlPathHashCode())
        if (!TextUtils.isEmpty(matrixValues)) {
            val values: Array<String> = matrixValues!!.split(",".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in values.indices) {
                mDrawMatrixValues[i] = values[i].toFloat()
            }
            mImageMatrix.setValues(mDrawMatrixValues)
        } else {
            mImageMatrix.reset()
        }

        if (bmp.getNinePatchChunk() != null) {
            val patch = mRoot.getResourceManager().getNinePatch(mAni.getSrc())
            if (patch != null) {
                mDesRect.set(
                    left,
                    top,
                    (left + mWidth).toInt(),
                    (top + mHeight).toInt()
                )
                patch.draw(canvas, mDesRect, mPaint)
            } else {
                EffectEngineLog.logError(TAG, "getNinePatch fail!")
            }
            return
        } else if (mAniWidth > 0 || mAniHeight > 0 || mSrcRect != null) {
            // Scale type 1 derives the short side from the long side using the bitmap aspect
            // ratio, then recomputes left or top from mX or mY for the new size.
            if (mScaleType == 1) {
                if (mBmpWidth < mBmpHeight) {
                    mWidth = mHeight * (mBmpWidth / mBmpHeight)
                    left = getLeft(mX, mWidth).toInt()
                } else {
                    mHeight = mWidth * (mBmpHeight / mBmpWidth)
                    top = getTop(mY, mHeight).toInt()
                }
            }

            // The destination is the whole bitmap at natural size, centred by offset, which
            // matches the rect that updateImageRect uses for clamping.
            val offsetX: Int = ((mBmpWidth - mWidth) / 2).toInt()
            val offsetY: Int = ((mBmpHeight - mHeight) / 2).toInt()
            if (mSrcRect == null) {
                mSrcRect = Rect(
                    0,
                    0,
                    mWidth.toInt(),
                    mHeight.toInt()
                )
            }
            mSrcRect!![0, 0, mBmpWidth.toInt()] = mBmpHeight.toInt()
            mDesRect[-offsetX, -offsetY, mBmpWidth.toInt() - offsetX] =
                mBmpHeight.toInt() - offsetY
            canvas.save()
            canvas.translate(left.toFloat(), top.toFloat())
            // The clip is set after the translate but before concat, so it stays fixed to the
            // frame while the matrix moves the image under it.
            if (mClipRegion != null) {
                canvas.clipPath(mClipRegion!!.boundaryPath)
            } else {
                canvas.clipRect(Rect(0, 0, mWidth.toInt(), mHeight.toInt()))
            }
            canvas.concat(mImageMatrix)
            canvas.drawBitmap(bmp, mSrcRect, mDesRect, mPaint)
        } else {
            canvas.save()
            canvas.translate(left.toFloat(), top.toFloat())
            if (mClipRegion != null) {
                canvas.clipPath(mClipRegion!!.boundaryPath)
            } else {
                canvas.clipRect(Rect(0, 0, mWidth.toInt(), mHeight.toInt()))
            }
            canvas.concat(mImageMatrix)
            canvas.drawBitmap(bmp, 0f, 0f, mPaint)
        }
        canvas.restore()
    }

    /**
     * @param canvas
     * @param bmp 加过Mask的绘制
     */
    override fun drawBitmapWithMask(canvas: Canvas, bmp: Bitmap, left: Int, top: Int) {
        // Builds the frame in an off-screen buffer so the masks can be applied to it, then draws
        // the buffer once at left and top. The buffer has no translate because it starts at the
        // widget origin.
        val matrixValues = mRoot.getEditModeConfig()
            .getValueFromFile("${mName}_matrix", mRoot.getFormattedXmlPathHashCode())
        if (!TextUtils.isEmpty(matrixValues)) {
            val values: Array<String> = matrixValues!!.split(",".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in values.indices) {
                mDrawMatrixValues[i] = values[i].toFloat()
            }
            mImageMatrix.setValues(mDrawMatrixValues)
        } else {
            mImageMatrix.reset()
        }

        val maskWidth: Int = ceil(max(maxWidth.toDouble(), mWidth.toDouble())).toInt()
        val maskHeight: Int = ceil(max(maxHeight.toDouble(), mHeight.toDouble())).toInt()

        // Reallocates the buffer only when it is missing or smaller than needed; clearing it to
        // transparent stops the last frame from showing through.
        if (mMaskBuffer == null || maskWidth > mMaskBuffer.getWidth() || maskHeight > mMaskBuffer.getHeight()) {
            mMaskBuffer =
                mRoot.resourceManager.getMaskBufferBitmap(maskWidth, maskHeight, key)
            mMaskBuffer.setDensity(bmp.getDensity())
            mBufferCanvas = Canvas(mMaskBuffer)
        }
        mBufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        if (mAniWidth > 0 || mAniHeight > 0 || mSrcRect != null) {
            mDesRect[0, 0, mWidth.toInt()] = mHeight.toInt()
            if (mSrcRect != null) {
                val top = scale(evaluate(mSrcY)).toInt()
                val left = scale(evaluate(mSrcX)).toInt()
                val right: Int = scale(evaluate(mSrcW)).toInt() + left
                val bottom: Int = scale(evaluate(mSrcH)).toInt() + top
                mSrcRect!![left, top, right] = bottom;
            }

            mBufferCanvas.save()
            val offsetX: Int = ((mBmpWidth - mWidth) / 2).toInt()
            val offsetY: Int = ((mBmpHeight - mHeight) / 2).toInt()
            if (mSrcRect == null) {
                mSrcRect = Rect(
                    0,
                    0,
                    mWidth.toInt(),
                    mHeight.toInt()
                )
            }
            mSrcRect!![0, 0, mBmpWidth.toInt()] = mBmpHeight.toInt()
            mDesRect[-offsetX, -offsetY, mBmpWidth.toInt() - offsetX] =
                mBmpHeight.toInt() - offsetY
            if (mClipRegion != null) {
                mBufferCanvas.clipPath(mClipRegion!!.boundaryPath)
            } else {
                mBufferCanvas.clipRect(Rect(0, 0, mWidth.toInt(), mHeight.toInt()))
            }
            mBufferCanvas.concat(mImageMatrix)
            mBufferCanvas.drawBitmap(bmp, mSrcRect, mDesRect, mPaint)
        } else {
            mBufferCanvas.save()
            if (mClipRegion != null) {
                mBufferCanvas.clipPath(mClipRegion!!.boundaryPath)
            } else {
                mBufferCanvas.clipRect(Rect(0, 0, mWidth.toInt(), mHeight.toInt()))
            }
            mBufferCanvas.concat(mImageMatrix)
            mBufferCanvas.drawBitmap(bmp, 0f, 0f, null)
        }
        mBufferCanvas.restore()
        // Masks are applied after restore, so they work on the unclipped, untransformed buffer
        // space.
        for (mask in mMasks) {
            renderWithMask(mBufferCanvas, mask, left, top)
        }

        canvas.drawBitmap(mMaskBuffer, left.toFloat(), top.toFloat(), mPaint)
    }

    /**
     * When the edit-mode config names a replacement "<name>_src" file, loads that at the animation
     * size instead of the declared source.
     */
    override fun getBitmap(useCached: Boolean): Bitmap? {
        if (!TextUtils.isEmpty(mName)) {
            val srcFileName = mRoot.getEditModeConfig().getValueFromFile(
                "${mName}_src", mRoot.getFormattedXmlPathHashCode()
            )
            if (!TextUtils.isEmpty(srcFileName)) {
                return mRoot.getEditConfigResourceManager()
                    .getBitmapAsync(srcFileName!!, mAniWidth.toInt(), mAniHeight.toInt())
            }
        }
        return super.getBitmap(useCached)
    }

    /**
     * Handles drag and pinch in edit mode only. Widget mode, hidden widgets and non-edit mode
     * return false. Every handled event except ACTION_DOWN ends by saving the matrix.
     */
    override fun onTouch(event: MotionEvent): Boolean {
        val matrixValues = mRoot.getEditModeConfig()
            .getValueFromFile("${mName}_matrix", mRoot.getFormattedXmlPathHashCode())
        if (!TextUtils.isEmpty(matrixValues)) {
            val values: Array<String> = matrixValues!!.split(",".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in values.indices) {
                mTouchMatrixValues[i] = values[i].toFloat()
            }
            mTouchMatrix.setValues(mTouchMatrixValues)
        } else {
            mTouchMatrix.reset()
        }

        //edit mode only
        if (mCurrentBitmap != null) {
            mViewRect[0f, 0f, mWidth] = mHeight
        }
        if (mRoot.isWidget() || !this.isVisible()) {
            return false
        }
        if (!mRoot.mIsEditMode) {
            return false
        }
        // Follow-up events of a gesture that started outside this widget are rejected.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            if (!mTouchInside) {
                return false
            }
        }

        when (event.getActionMasked()) {
            MotionEvent.ACTION_DOWN -> {
                // A hit starts a one-finger drag from the current matrix; a miss rejects the whole
                // gesture.
                if (hitTest(toLocalX(event.getX()), toLocalY(event.getY()))) {
                    mTouchInside = true
                    mInputMaskActive = false
                    mStartMatrix.set(mTouchMatrix)
                    startPoint[toLocalX(event.getX())] = toLocalY(event.getY())
                    touchMode = 1
                    return true
                } else {
                    mTouchInside = false
                    return false
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                EffectEngineLog.logDebug("TAG", "ACTION_POINTER_DOWN")
                //两指操作时记录两指中点和和距离
                startDistance = pointerDistance(event)
                // Pinch mode needs at least 10 units between the fingers, which keeps the zoom
                // ratio's divisor away from zero.
                if (startDistance > 10f) {
                    mStartMatrix.set(mTouchMatrix)
                    midpoint(midPoint, event)
                    touchMode = 2
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (touchMode == 1 && event.getPointerCount() == 1) {
                    //拖动事件
                    mTouchMatrix.set(mStartMatrix)
                    val dx = toLocalX(event.getX()) - startPoint.x
                    val dy = toLocalY(event.getY()) - startPoint.y
                    mTouchMatrix.postTranslate(dx, dy)
                    clampMatrix()
                } else if (touchMode == 2 && event.getPointerCount() == 2) {
                    //缩放事件
                    val newDistance = pointerDistance(event)
                    val scaleX = getMatrixScaleX(mTouchMatrix)
                    // At or below the minimum scale, shrinking moves are ignored. Otherwise the
                    // zoom is the ratio of distances, so 100 growing to 150 scales by 1.5 around
                    // the starting midpoint.
                    if (scaleX <= mMinScale && newDistance < startDistance) {
                        // 缩小到小于最小值时，忽略 缩小手势
                    } else {
                        mTouchMatrix.set(mStartMatrix)
                        val scale = newDistance / startDistance
                        mTouchMatrix.postScale(scale, scale, midPoint.x, midPoint.y)
                        clampMatrix()
                    }
                }
                // The first move of a gesture hides the linked input-mask widget; the release
                // branch shows it again.
                if (!mInputMaskActive) {
                    mInputMaskActive = true
                    if (!TextUtils.isEmpty(mName)) {
                        val mask = mRoot.findInputMaskWidget(mName)
                        if (mask != null) {
                            mask.fadeOut()
                        }
                    }
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // Any pointer lifting ends drag or pinch mode, so the remaining finger does
                // nothing until a new ACTION_DOWN.
                touchMode = 0
                if (!TextUtils.isEmpty(mName) && mInputMaskActive) {
                    mInputMaskActive = false
                    val mask = mRoot.findInputMaskWidget(mName)
                    if (mask != null) {
                        mask.fadeIn()
                    }
                }
            }
        }
        saveMatrix(mTouchMatrix)
        return true
    }

    /**
     * A touchRegion or clipRegion that fails to parse is logged and stays null, so hit testing and
     * clipping fall back to the widget rectangle.
     */
    init {
        mMinScale = 1f
        mTouchInside = true
        if (element.hasAttribute("touchRegion")) {
            try {
                val touchRegion = element.getAttribute("touchRegion")
                EffectEngineLog.logDebug(TAG, "touchRegion:$touchRegion")
                mTouchRegion = parseRegion(touchRegion)
            } catch (e: Exception) {
                EffectEngineLog.logDebugWithThrowable(TAG, "touchRegion parse error", e)
            }
        }
        if (element.hasAttribute("clipRegion")) {
            try {
                val region = element.getAttribute("clipRegion")
                EffectEngineLog.logDebug(TAG, "clipRegion:$region")
                mClipRegion = parseRegion(region)
            } catch (e: Exception) {
                EffectEngineLog.logDebugWithThrowable(TAG, "mClipRegion parse error", e)
            }
        }
    }

    companion object {
        private const val TAG = "GestureImageWidget"
    }
}
