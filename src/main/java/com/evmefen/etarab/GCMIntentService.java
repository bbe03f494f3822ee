/*
 * Receives push-service callbacks and passes them to the UI as broadcasts that share one action.
 * Status text for errors, registration and incoming messages goes out as a plain message extra.
 * The parsed push goes out with a PUSH flag so receivers can tell the two kinds apart.
 * Registration also marks the device as registered on the server and reports the id through
 * ServerUtilities.
 */
package com.evmefen.etarab;

import android.content.Context;
import android.content.Intent;

import com.evmefen.etarab.gcm.PushMessage;
import com.evmefen.etarab.gcm.ServerUtilities;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

  public GCMIntentService() {
    super("YOUR_GCM_SENDER_ID"); //$NON-NLS-1$
  }

  @Override
  protected void onError(Context context, String errorId) {
    sendMessageToUI(this, errorId);
  }

  @Override
  protected void onMessage(Context context, Intent data) {
    PushMessage message = PushMessage.createMessage(data.getExtras());
    sendMessageToUI(this, "received gcm data. \n "); //$NON-NLS-1$
    sendMessageToUI(context, message);
  }

  @Override
  protected void onRegistered(Context context, String registerID) {
    sendMessageToUI(this, "registered, registerID  : " + registerID); //$NON-NLS-1$
    GCMRegistrar.setRegisteredOnServer(context, true);
    ServerUtilities.register(this, registerID);
  }

  @Override
  protected void onUnregistered(Context context, String registerID) {
    sendMessageToUI(this, "unregistered, registerID : " + registerID); //$NON-NLS-1$
    // The server is told about an unregistration only when the device was earlier flagged as
    // registered there, which onRegistered does.
    if (GCMRegistrar.isRegisteredOnServer(this)) {
      ServerUtilities.unregister(this, registerID);
    }
  }

  public static void sendMessageToUI(Context context, String message) {
    Intent intent = new Intent();
    intent.setAction("DISPLAY_MESSAGE_ACTION"); //$NON-NLS-1$
    intent.putExtra("message", message); //$NON-NLS-1$
    context.sendBroadcast(intent);
  }

  public static void sendMessageToUI(Context context, PushMessage message) {
    Intent intent = new Intent();
    intent.setAction("DISPLAY_MESSAGE_ACTION"); //$NON-NLS-1$
    intent.putExtra("PUSH", true); //$NON-NLS-1$
    intent.putExtra("message", message); //$NON-NLS-1$
    context.sendBroadcast(intent);
  }

}
