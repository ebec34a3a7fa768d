/*
 * Wraps one View so lookups chain: id finds a child by resource id and wraps it, while as or
 * getView unwraps it.
 */
package com.fenrelor.auphonicrecorder.utils;

import android.view.View;

public class Ui {

    private final View view;

    public Ui(View view) {
        this.view = view;
    }

    public boolean is(Class viewClass) {
        return viewClass.isInstance(view);
    }

    public <T> T as(final Class<T> viewClass) {
        return (T) view;
    }

    public View getView() {
        return view;
    }

    public Ui id(final int id) {
        return new Ui(this.view.findViewById(id));
    }

}
