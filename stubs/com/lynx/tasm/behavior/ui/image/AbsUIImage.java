// Stand-in for the Lynx renderer's image element base: the view, context, sign, events and background.
package com.lynx.tasm.behavior.ui.image;

import android.content.Context;
import android.view.View;

import com.lynx.tasm.behavior.LynxContext;
import com.lynx.tasm.behavior.ui.utils.LynxBackground;

import java.util.Map;

public abstract class AbsUIImage<T extends View> {

    protected T mView;
    /** The events the page listens for on this element, by name. */
    protected Map<String, String> mEvents;

    private LynxContext lynxContext;
    private int sign;
    private final LynxBackground lynxBackground = new LynxBackground();

    protected abstract View createView(Context context);

    /** Called by the renderer once, when the element is created on a page. */
    @SuppressWarnings("unchecked")
    public void initialize(LynxContext context, int sign) {
        this.lynxContext = context;
        this.sign = sign;
        mView = (T) createView(context);
    }

    public void setEvents(Map<String, String> events) {
        mEvents = events;
    }

    public void setBorderRadius(float radius) {
        lynxBackground.setBorderRadius(radius);
        mView.setBackground(lynxBackground.getDrawable());
    }

    public T getView() {
        return mView;
    }

    public LynxContext getLynxContext() {
        return lynxContext;
    }

    public int getSign() {
        return sign;
    }

    public LynxBackground getLynxBackground() {
        return lynxBackground;
    }
}
