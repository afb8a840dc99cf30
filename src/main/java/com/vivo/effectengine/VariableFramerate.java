/*
 * Steps the frame rate through a timed list of points parsed from a layout element, using a
 * handler on the main looper. start posts message 0 after the first point's time. Each message
 * sets the rate from its point and posts the next index after the gap between the two points'
 * times, so times act as offsets from start. Only the first 10 points are used. getFrameRate reads
 * the current rate, which is 60 until the first point fires.
 */
package com.vivo.effectengine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import util.EffectEngineLog;

public class VariableFramerate {
    private float frameRate = 60.0f;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message's what field is the point index; indices past the list or past the
            // 10-point cap are ignored.
            int index = msg.what;
            int count = VariableFramerate.this.points.size();
            if (index < 10 && index < count) {
                VariableFramerate.this.refreshFrameRate(index);
            }
        }
    };
    private List points = new ArrayList();

    public float getFrameRate() {
        return this.frameRate;
    }

    public void loadPoints(Element varFramerate) {
        try {
            NodeList children = varFramerate.getElementsByTagName("VariablePoint");
            int count = children.getLength();
            // Points are appended, so loading twice keeps both sets. An error ends the loop but
            // keeps the points already added.
            for (int i = 0; i < count; i++) {
                VariablePoint varPoint = new VariablePoint();
                varPoint.parse((Element) children.item(i));
                this.points.add(varPoint);
            }
        } catch (Exception e) {
            EffectEngineLog.logWarning("VariableFramerate", "loadPoints error : " + e);
        }
    }

    public void start() {
        try {
            if (this.points.size() > 0 && this.handler != null) {
                this.handler.sendEmptyMessageDelayed(0, ((VariablePoint) this.points.get(0)).getTime());
            }
        } catch (Throwable e) {
            EffectEngineLog.logErrorWithThrowable("VariableFramerate", "startVariableFramerate", e);
        }
    }

    private void refreshFrameRate(int index) {
        try {
            this.frameRate = ((VariablePoint) this.points.get(index)).getFrameRate();
            EffectEngineLog.logInfo("VariableFramerate", "refreshVariableFramerate(), index:" + index + ", frameRate:" + ((VariablePoint) this.points.get(index)).getFrameRate());
            int nextIndex = index + 1;
            if (nextIndex < this.points.size() && nextIndex < 10) {
                // With times 0, 500 and 1500, point 1 fires 500 ms after point 0 and point 2 fires
                // 1000 ms after point 1.
                long time = ((VariablePoint) this.points.get(nextIndex)).getTime();
                long currentTime = ((VariablePoint) this.points.get(index)).getTime();
                if (this.handler != null) {
                    this.handler.sendEmptyMessageDelayed(nextIndex, time - currentTime);
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logWarning("VariableFramerate", "refreshVariableFramerate error : " + e);
        }
    }
}
