/*
 * Implements a touchable button made of a Normal and an optional Pressed widget group plus a list
 * of command triggers read from Trigger elements. onTouch turns motion events into Down, Double,
 * Long, Up and Cancel actions and fires the triggers whose action type matches. The Pressed group
 * is shown only while a press is held inside the bounds. Ticking, rendering and animation checks
 * go to whichever group is active, while lifecycle calls (init, pause, resume, reset, end) are
 * forwarded to both groups and to the triggers.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import widget.command.CommandTrigger;
import listener.WidgetListener;
import util.EffectEngineLog;
import util.EngineUtils;

public class ButtonWidget extends AnimatedWidget implements TouchEvents
{
	private static final String TAG = "ButtonWidget";
    private WidgetGroup pressedGroup;
    private WidgetGroup normalGroup;
    /**
     * Last touch point in root coordinates after scaling, also tested by onKeyDown.
     */
    private float touchX;
    private float touchY;
    private boolean pressed;
    /**
     * Point of the previous accepted Down, compared with the next Down for double-tap distance.
     */
    private float downX;
    private float downY;
    /**
     * Uptime of the last Up that ended inside; a new Down within the double-tap timeout of it can
     * count as Double.
     */
    private long lastTapTime;
    /**
     * Holds CommandTrigger objects; every loop over it casts its elements.
     */
    private ArrayList triggers;
    private boolean inside;
    private String listenerName;// 实现关联的WidgetListener
    // Fires the Long triggers once a press has stayed inside for the long-press timeout.
    private final Runnable longPress = new Runnable()
    {
        public void run()
        {
            performAction(TouchAction.Long);
        }
    };

    public ButtonWidget(Element element, EngineWidgetRoot root) throws WidgetException
    {
        super(element, root);
        triggers = new ArrayList();
        load(element, root);
        if(element != null)
        	listenerName = element.getAttribute("listener");
    }

    /**
     * Falls back to normalGroup when the finger has left the bounds during a press or when no
     * Pressed group exists, so a missing Pressed group leaves the Normal look in place.
     */
    private WidgetGroup getActiveGroup()
    {
        if(pressed && inside && pressedGroup != null)
            return pressedGroup;
        else
            return normalGroup;
    }

    /**
     * Called when a press ends outside the bounds, so that release is reported as Cancel rather
     * than Up.
     */
    private void cancelTriggers()
    {
    	fireReleaseTriggers();
    }

    /**
     * Fires matching triggers unconditionally, unlike notifyAction, which uses fireIfActive.
     */
    private void performAction(TouchAction action)
    {
    	if(mRoot.isWidget()) {
    		EffectEngineLog.logInfo(TAG, "path:" + mRoot.getXmlPath() + " , id:" +
    				mRoot.getWidgetId());
    	}
		
    	for(Iterator it = triggers.iterator(); it.hasNext();) {
    		
    		CommandTrigger trigger = (CommandTrigger)it.next();
    		if(trigger.getActionType() == action)
    		{
        		trigger.fire();
    		}
		}
    }

    /**
     * Fires the Cancel triggers.
     */
    private void fireReleaseTriggers()
    {
        for(Iterator it = triggers.iterator(); it.hasNext();)
        {
            CommandTrigger trigger = (CommandTrigger)it.next();
            if(trigger.getActionType() == TouchAction.Cancel)
                trigger.fire();
        }

    }

    private void notifyAction(TouchAction action)
    {
    	for(Iterator it = triggers.iterator(); it.hasNext();)
        {
            CommandTrigger trigger = (CommandTrigger)it.next();
            if(trigger.getActionType() == action)
                trigger.fireIfActive();
        }
    }

    public void callTick(long elapsedMillis)
    {
        super.callTick(elapsedMillis);
        if(isVisible())
        {
            // Only the active group is ticked, so the hidden group's animations do not advance
            // while it is off screen.
            WidgetGroup group = getActiveGroup();
            if(group != null)
                group.callTick(elapsedMillis);
        }
    }

    public void doRender(Canvas canvas)
    {
        BaseWidget group = getActiveGroup();
        if(group != null)
            group.render(canvas);
    }

    public void end()
    {
        super.end();
        if(pressedGroup != null)
            pressedGroup.end();
        if(normalGroup != null)
            normalGroup.end();
        CommandTrigger trigger;
        // The loop body only fetches each trigger; the update clause then calls activate() on it,
        // so every trigger is activated during end.
        for(Iterator it = triggers.iterator(); it.hasNext(); trigger.activate())
            trigger = (CommandTrigger)it.next();

    }

    /**
     * Local coordinates only; unlike containsPoint, no parent offset is added.
     */
    public float[] getBounds()
    {
    	return new float[] {getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight()};
    }

    protected float getLeft() {
		return super.getX();
	}
	
    protected float getTop() {
		return super.getY();
	}
    
    public boolean hasAnimationRunning()
    {
        if(super.hasAnimationRunning())
            return true;
        if(isVisible())
        {
            WidgetGroup group = getActiveGroup();
            if(group != null && group.hasAnimationRunning())
                return true;
        }
        return false;
    }

    public void init()
    {
        super.init();
        if(normalGroup != null)
            normalGroup.init();
        if(pressedGroup != null)
            pressedGroup.init();

        // The loop body is empty: startAll() runs in the update clause once for each trigger.
        for(Iterator it = triggers.iterator(); it.hasNext(); ((CommandTrigger)it.next()).startAll())
        	;
        try
        {
        	if(!TextUtils.isEmpty(listenerName)) {
        		// The named widget must be a ButtonWidget; any other type raises
        		// ClassCastException, which is logged and leaves the listener unregistered.
        		ButtonWidget w = (ButtonWidget)mRoot.findWidget(listenerName);
        		WidgetListener.register(w);
        	}
        }
        catch(ClassCastException e)
        {
        	EffectEngineLog.logError(TAG, "init listener cast fail! " + listenerName);
        }
    }
    
    public boolean containsPoint(float x, float y)
    {
    	// Parent offsets shift the box into the space of touchX and touchY: a parent top of 50 and
    	// left of 20, with the button at (10,30) sized 40x20, accepts x from 30 to 70 and y from
    	// 80 to 100, edges included.
    	float _parentHeightOffset = mParent != null ? mParent.getParentTop() : 0;
         float _parentLeftOffset = mParent != null ? mParent.getParentLeft() : 0;
         
        double top = _parentHeightOffset + getTop();
        double right = _parentLeftOffset + getLeft() + getWidth();
        double bottom = _parentHeightOffset + getTop() + getHeight();
        double left = _parentLeftOffset + getLeft();
        
        if(x >= left && x <= right)
            return y >= top && y <= bottom;
        else
            return false;
    }

    public void load(Element parent, EngineWidgetRoot root) throws WidgetException
    {
        if(parent == null)
        {
            EffectEngineLog.logError(TAG, "null element");
            throw new WidgetException("null element");
        }

        Element e;
        // A missing Pressed or Normal element leaves the matching group null, which every caller
        // checks.
        e = EngineUtils.findChildIgnoreCase(parent, "Pressed");
        if(e != null)
            pressedGroup = new WidgetGroup(e, root, false);
        e = EngineUtils.findChildIgnoreCase(parent, "Normal");
        if(e != null)
            normalGroup = new WidgetGroup(e, root, false);
        // getElementsByTagName searches all descendants, so Trigger elements nested inside Pressed
        // or Normal are collected too; unlike the group lookup, it is case-sensitive.
        NodeList n = parent.getElementsByTagName("Trigger");
        if(n != null)
        {
            int len = n.getLength();
            Element el;
            for(int i = 0; i < len; i++)
            {
                if(n.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                el = (Element)n.item(i);
                if(el.getNodeName().equals("Trigger"))
                    triggers.add(CommandTrigger.fromElement(el, root));
            }

        }
    }

    public void onKeyDown(int keyCode)
    {
    	super.onKeyDown(keyCode);
    	EffectEngineLog.logInfo(TAG, "onKeyDown : " + keyCode);
    	// Uses the last touch point and fires Down triggers through fireIfActive only.
    	if(containsPoint(touchX, touchY)) {
    		notifyAction(TouchAction.Down);
    	}
    }
    
    public void onRenderThreadStoped()
    {
        if(normalGroup != null)
            normalGroup.onRenderThreadStoped();
        if(pressedGroup != null)
            pressedGroup.onRenderThreadStoped();
        for(Iterator it = triggers.iterator(); it.hasNext(); ((CommandTrigger)it.next()).stopAll())
        	;
    }

    public boolean onTouch(MotionEvent event)
    {
        EffectEngineLog.logInfo(TAG, "ButtonWidget-onTouch-widgetId:" + mRoot.getWidgetId());

    	// A widget root with id "0" consumes every event without acting on it.
    	if(mRoot.isWidget()
    			&& TextUtils.equals("0", mRoot.getWidgetId())) {
    		return true;
    	}
    	
        boolean isConsumed = false;
        if(isVisible())
        {
            int action = event.getActionMasked();
            float _tempX = 0f;
            float _tempY = 0f;
            
            if(mRoot.isWidget()) {
            	// Widget roots add the translation before dividing by the event scale, so x 300
            	// with translate 100 and scale 2 gives 200; other roots just divide by the matrix
            	// scale.
            	_tempX = (event.getX() + mRoot.getTranslateX()) / mRoot.getEventScale();
                _tempY = (event.getY() + mRoot.getTranslateY()) / mRoot.getEventScale();
            } else {
                _tempX = event.getX() / mRoot.getMatrixScale();
                _tempY = event.getY() / mRoot.getMatrixScale();
            }
            touchX = _tempX;
            touchY = _tempY;
            switch(action){

            case MotionEvent.ACTION_DOWN:
            	if(containsPoint(touchX, touchY)) {
            		inside=true;
            		pressed = true;
            		performAction(TouchAction.Down);
            		long time = SystemClock.uptimeMillis();
            		// Double needs both this Down within the double-tap timeout of the last inside
            		// Up and a squared distance from the previous Down below slop squared.
            		long downTime = time - lastTapTime;
            		if(downTime <= ViewConfiguration.getDoubleTapTimeout())
            		{
            			float dx = touchX - downX;
            			float dy = touchY - downY;
            			float distance = dx * dx + dy * dy;
            			int slop = ViewConfiguration.get(mRoot.getContext())
            					.getScaledDoubleTapSlop();
            			if(distance < (float)(slop * slop))
            				performAction(TouchAction.Double);
            		}
            		downX = touchX;
            		downY = touchY;
            		// Runs longPress after the long-press timeout unless a Move out, an Up, a
            		// Cancel or pause removes it first.
            		mRoot.getHandler().postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            		
            		if(pressedGroup != null) {
            			pressedGroup.reset();
            		}
            		isConsumed = true;
            	}
            	break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            	// Cancel and Outside are never reported as consumed.
            	if(pressed)
            	{
            		mRoot.getHandler().removeCallbacks(longPress);
            		if(normalGroup != null)
            			normalGroup.reset();
            		performAction(TouchAction.Cancel);
            		inside = false;
            		pressed = false;
            	}           	
		        break;
            	
            case MotionEvent.ACTION_MOVE:
            	// The event is consumed only while inside; leaving cancels the long press, and
            	// re-entering does not post it again.
            	inside = containsPoint(touchX, touchY);
            	isConsumed = inside;
            	if(!inside)
            		mRoot.getHandler().removeCallbacks(longPress);
            	break;
            	
            case MotionEvent.ACTION_UP:
            	if(pressed)
            	{
            		mRoot.getHandler().removeCallbacks(longPress);
            		// An Up outside the bounds fires Cancel triggers and does not update
            		// lastTapTime, so it cannot start a double tap.
            		if(containsPoint(touchX, touchY)) {
            			EffectEngineLog.logInfo(TAG, "performAction(ButtonAction.Up);");
            			performAction(TouchAction.Up);
                		lastTapTime = SystemClock.uptimeMillis();
            		}
                	else
                	{
                		cancelTriggers();
                	}
            		
            		if(normalGroup != null)
                		normalGroup.reset();
                	pressed = false;
                	inside = false;
                	isConsumed = true;
            	}       	
            	break;
            }
            
        }
        return isConsumed;
    }

    public void pause()
    {
        super.pause();
        if(normalGroup != null)
            normalGroup.pause();
        if(pressedGroup != null)
            pressedGroup.pause();
        for(Iterator it = triggers.iterator(); it.hasNext(); ((CommandTrigger)it.next()).detachAll())
        	;
        // Drops a pending long press and clears pressed, so a resumed button starts unpressed;
        // inside keeps its value but only matters while pressed.
        mRoot.getHandler().removeCallbacks(longPress);
        pressed = false;
    }

    public void reset(long animOffset)
    {
        super.reset(animOffset);
        if(pressedGroup != null)
            pressedGroup.reset(animOffset);
        if(normalGroup != null)
            normalGroup.reset(animOffset);
    }

    public void resume()
    {
        super.resume();
        if(pressedGroup != null)
            pressedGroup.resume();
        if(normalGroup != null)
            normalGroup.resume();
        // Reattaches the triggers that pause detached.
        for(Iterator it = triggers.iterator(); it.hasNext(); ((CommandTrigger)it.next()).attachAll())
        	;
    }
    /**
     * 实现根据category在运行时变更显示状态
     * 兼容Normal. Pressed
     */
    public void showCategory(String category, boolean isShow) {
    	// Forwards to both groups so the category shows the same whichever state is active.
    	if(pressedGroup != null)
    		pressedGroup.showCategory(category, isShow);
    	if(normalGroup != null)
    		normalGroup.showCategory(category, isShow);
    }
}
