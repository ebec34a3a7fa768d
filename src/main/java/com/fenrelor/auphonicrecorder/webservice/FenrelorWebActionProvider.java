package com.fenrelor.auphonicrecorder.webservice;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;

/**
 * The web menu item of the edit screen. EditFragment sets haveProduction on each tap; with a
 * production the item opens a submenu whose ids EditFragment handles, otherwise the tap alone
 * opens the upload screen.
 */
public class FenrelorWebActionProvider extends ActionProvider {

    public boolean haveProduction = false;

    public FenrelorWebActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        // No view of its own: the item shows as a plain menu item.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return haveProduction;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The menu keeps the submenu between taps.
        subMenu.clear();
        subMenu.add(Menu.NONE, 323, Menu.NONE, "Show production result");
        subMenu.add(Menu.NONE, 324, Menu.NONE, "Edit production");
        subMenu.add(Menu.NONE, 325, Menu.NONE, "Process again");
    }
}
