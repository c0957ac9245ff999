package com.melleren.mainful.ObjectData;

import android.view.View;

/**
 * Generic base for events and ads shown in the same list.
 */
public abstract class Happenings {

    /**
     * Separates events from ads in the shared list. Event sets it to true in its constructor.
     */
    public boolean isEvent = false;
    public boolean IsAds;

    public abstract void CreateDummyData(int id);
    public abstract View FillViewData(View _view);

}
