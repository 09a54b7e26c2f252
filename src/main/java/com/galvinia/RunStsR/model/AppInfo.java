/*
 * Holds the label, icon and start intent of one app as plain mutable fields with no checks, so any
 * field stays null until its setter is called.
 */
package com.galvinia.RunStsR.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One launchable app of the music or navigation list.
 */
public class AppInfo {

    private String label;
    private String packageName;
    private Drawable icon;
    /**
     * The intent that starts this app; in the list screen tests, tapping a cell starts the
     * component named here.
     */
    private Intent intent;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
