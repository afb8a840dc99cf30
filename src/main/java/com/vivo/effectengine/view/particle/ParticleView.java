package com.vivo.effectengine.view.particle;

import util.EngineUtils;

import particle.ParticleData;
import particle.ParticleUpdater;

import touch.TouchListener;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The ParticleView layer: every finger down or move drops a blurred dot that flies off along a
 * random curve while it shrinks. Attributes: radius (50 px), color (white), and the expressions
 * moveRadius, speedSec and speedReduce read by ParticleUpdater.
 */
@SuppressLint("ViewConstructor")
public class ParticleView extends View implements TouchListener {
    public int mScreenWidth;
    public Expression mMoveRadius;
    public Expression mSpeedSec;
    public Expression mSpeedReduce;

    private final ParticleUpdater mUpdater;
    private final ArrayList<ParticleData> mParticles = new ArrayList<>();
    private final float mRadius;

    public ParticleView(Element element, EngineWidgetRoot root) {
        super(root.getContext());
        mScreenWidth = root.getScreenWidth();
        mMoveRadius = Expression.build(element.getAttribute("moveRadius"), root);
        mSpeedSec = Expression.build(element.getAttribute("speedSec"), root);
        mSpeedReduce = Expression.build(element.getAttribute("speedReduce"), root);
        mRadius = EngineUtils.getFloatAttribute(element, "radius", 50f);
        mUpdater = new ParticleUpdater(root);
        // A bad colour throws; the loader logs it and leaves the view out.
        String color = element.getAttribute("color");
        mUpdater.getPaint().setColor(TextUtils.isEmpty(color) ? Color.WHITE : Color.parseColor(color));
    }

    private void addParticle(float x, float y) {
        ParticleData particle = new ParticleData();
        particle.x = x;
        particle.y = y;
        particle.radiusX = mRadius;
        particle.radiusY = mRadius;
        particle.paint = mUpdater.getPaint();
        particle.bounds = new Rect();
        synchronized (mParticles) {
            mParticles.add(particle);
        }
        postInvalidate();
    }

    @Override
    public void onTouchDown(float x, float y) {
        addParticle(x, y);
    }

    @Override
    public void onTouchMove(float x, float y) {
        addParticle(x, y);
    }

    /**
     * Each frame moves and shrinks every dot once; frames continue while any dot is left.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mParticles) {
            if (mParticles.isEmpty()) {
                return;
            }
            mUpdater.update(mParticles, this);
            for (ParticleData particle : mParticles) {
                Rect bounds = particle.bounds;
                canvas.drawOval(bounds.left, bounds.top, bounds.right, bounds.bottom, mUpdater.getPaint());
            }
            if (!mParticles.isEmpty()) {
                postInvalidateOnAnimation();
            }
        }
    }
}
