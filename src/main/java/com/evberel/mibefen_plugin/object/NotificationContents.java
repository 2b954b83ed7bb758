/*
 * Supplies the icon and the title and message texts for three notification kinds. Each getter
 * returns the value given to the full constructor or else falls back to a bundled resource. The
 * no-arg constructor leaves every text null and the icon at -1, so every getter then uses its
 * fallback. The ready and direct-to-gate getters read resources from the first Context passed and
 * return an empty string when none is passed. The not-ready getters use the context held
 * statically by MibeFenPlugin.
 */
package com.evberel.mibefen_plugin.object;

import android.content.Context;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.R;

public class NotificationContents {
    /**
     * -1 marks the icon as unset; getDrawableResourceIdIcon then returns R.drawable.app_icon_new.
     */
    private int drawableResourceIdIcon = -1;
    
    private String notificationTitleMibefenReady;
    
    private String notificationMessageMibefenReady;
    
    private String notificationTitleMibefenNotReady;
    
    private String notificationMessageMibefenNotReady;
    
    private String notificationTitleDirectToGate;
    
    private String notificationMessageDirectToGate;
    
    public NotificationContents() {
    }
    
    public NotificationContents(int drawableResourceIdIcon, String notificationTitleMibefenReady,
            String notificationMessageMibefenReady, String notificationTitleMibefenNotReady,
            String notificationMessageMibefenNotReady,
            String notificationTitleDirectToGate, String notificationMessageDirectToGate) {
        this.drawableResourceIdIcon = drawableResourceIdIcon;
        this.notificationTitleMibefenReady = notificationTitleMibefenReady;
        this.notificationMessageMibefenReady = notificationMessageMibefenReady;
        this.notificationTitleMibefenNotReady = notificationTitleMibefenNotReady;
        this.notificationMessageMibefenNotReady = notificationMessageMibefenNotReady;
        this.notificationTitleDirectToGate = notificationTitleDirectToGate;
        this.notificationMessageDirectToGate = notificationMessageDirectToGate;
    }
    
    public int getDrawableResourceIdIcon() {
        if (drawableResourceIdIcon != -1) {
            return drawableResourceIdIcon;
        }
        return R.drawable.app_icon_new;
    }
    
    /**
     * Only context[0] is used and further arguments are ignored; a text given explicitly wins even
     * when a context is passed.
     */
    public String getNotificationMessageDirectToGate(Context... context) {
        if (notificationMessageDirectToGate != null) {
            return notificationMessageDirectToGate;
        }
        if (context.length > 0) {
            return context[0].getResources().getString(R.string.d2g_message);
        } else {
            return "";
        }
    }
    
    /**
     * Takes no Context, so when no message was given it relies on MibeFenPlugin.getContext()
     * returning a usable context at call time.
     */
    public String getNotificationMessageMibefenNotReady() {
        if (notificationMessageMibefenNotReady != null) {
            return notificationMessageMibefenNotReady;
        }
        return MibeFenPlugin.getContext().getResources().getString(R.string.ready_for_action_failure_message);
    }
    
    public String getNotificationMessageMibefenReady(Context... context) {
        if (notificationMessageMibefenReady != null) {
            return notificationMessageMibefenReady;
        }
        if (context.length > 0) {
            return context[0].getResources().getString(R.string.ready_for_action_message);
        } else {
            return "";
        }
    }
    
    public String getNotificationTitleDirectToGate(Context... context) {
        if (notificationTitleDirectToGate != null) {
            return notificationTitleDirectToGate;
        }
        if (context.length > 0) {
            return context[0].getResources().getString(R.string.d2g_title);
        } else {
            return "";
        }
    }
    
    /**
     * Same fallback rule as the not-ready message, using the failure title resource.
     */
    public String getNotificationTitleMibefenNotReady() {
        if (notificationTitleMibefenNotReady != null) {
            return notificationTitleMibefenNotReady;
        }
        return MibeFenPlugin.getContext().getResources().getString(R.string.ready_for_action_failure_title);
    }
    
    /**
     * Calling without arguments and with no stored title yields an empty string, not null.
     */
    public String getNotificationTitleMibefenReady(Context... context) {
        if (notificationTitleMibefenReady != null) {
            return notificationTitleMibefenReady;
        }
        if (context.length > 0) {
            return context[0].getResources().getString(R.string.ready_for_action_title);
        } else {
            return "";
        }
    }
}
