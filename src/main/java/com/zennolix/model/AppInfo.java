/*
 * Plain mutable holder for one app row, with public fields that other classes fill and read
 * directly; it has no logic, and unset fields keep Java's zero, false and null.
 */
package com.zennolix.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list. type is the list group the app belongs to, and the first app of each
 * group carries the section header.
 */
public class AppInfo {

    public String name;
    public String packageName;
    public Drawable icon;
    public boolean systemApp;
    public int type;
    public boolean locked;
    public long installTime;
    public String versionName;
    public long size;
    public boolean showHeader;
    public String header;
}
