/*
 * Broadcasts plugin errors, events and state changes to receivers inside the host app.
 * throwErrorOrEvent builds an Intent limited to the app's own package and puts the update under an
 * extra key chosen by its enum type. It then sets the shared action and sends the intent.
 */
package com.evberel.mibefen_plugin.service.impl;

import android.content.Context;
import android.content.Intent;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenEvent;
import com.evberel.mibefen_plugin.enums.MibeFenState;

public class EventBroadcastServiceUtil {
    private static String BROADCAST_ACTION = "com.evberel.mibefen.MESSAGE";

    private static String BROADCAST_EXTRA_ERROR = "mibefen_error";
    private static String BROADCAST_EXTRA_INTERNAL_ERROR_MESSAGE = "mibefen_error_internal_message";
    private static String BROADCAST_EXTRA_EVENT = "mibefen_event";
    private static String BROADCAST_EXTRA_STATE = "mibefen_state";

    /**
     * For an update of any other type, the intent is still sent, but with no action and no extra.
     */
    public static void throwErrorOrEvent(Object update, Context context, String... internalMessage){
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());

        if(update instanceof MibeFenError){
            intent.putExtra(BROADCAST_EXTRA_ERROR, (MibeFenError) update);
            if(internalMessage.length > 0){
                // When a second message equals "NO_LOG", that marker string becomes the internal
                // message; otherwise the first message is used.
                if(internalMessage.length > 1 && internalMessage[1].equals("NO_LOG")){
                    intent.putExtra(BROADCAST_EXTRA_INTERNAL_ERROR_MESSAGE, internalMessage[1]);
                } else {
                    intent.putExtra(BROADCAST_EXTRA_INTERNAL_ERROR_MESSAGE, internalMessage[0]);
                }
            }
            intent.setAction(BROADCAST_ACTION);
        } else if(update instanceof MibeFenEvent){
            intent.putExtra(BROADCAST_EXTRA_EVENT, (MibeFenEvent) update);
            intent.setAction(BROADCAST_ACTION);
        } else if(update instanceof MibeFenState){
            intent.putExtra(BROADCAST_EXTRA_STATE, (MibeFenState) update);
            intent.setAction(BROADCAST_ACTION);
        }

        context.sendBroadcast(intent);
    }
}
