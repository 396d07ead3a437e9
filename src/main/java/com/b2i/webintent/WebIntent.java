/*
 * Answers the JavaScript "newUrl" action by reading the host MainActivity's pending URL field,
 * resetting it to an empty string and sending the old value back as an OK result.
 */
package com.b2i.webintent;

import android.util.Log;

import com.b2i.biiCADoFree.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class WebIntent extends CordovaPlugin {

    @Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		Log.v("TAG","execute new Intent ");

		if (action.equals("newUrl")) {
	            // Hand the pending URL to the caller once, then clear it
	            final String newUrl = ((MainActivity)cordova.getActivity()).newUrl; 
	            ((MainActivity)cordova.getActivity()).newUrl = "";

	            // A second call with no new URL set in between gets an empty string.
	            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, newUrl));
	            return true;
		}
		// False tells Cordova that any other action name is unsupported.
		return false;
	}

}
