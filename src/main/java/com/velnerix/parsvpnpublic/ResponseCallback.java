/*
 * Receives a request's parsed JSON, its failure exception, or a status message.
 */
package com.velnerix.parsvpnpublic;

import org.json.JSONObject;

public interface ResponseCallback {

    void onSuccess(JSONObject response);

    void onFailure(Exception e);

    void onStatus(String message);
}
