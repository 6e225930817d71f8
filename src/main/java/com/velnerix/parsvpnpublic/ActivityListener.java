/*
 * Marker interface with no methods; LogListenerHub casts each registered listener to MainActivity.
 */
package com.velnerix.parsvpnpublic;

public interface ActivityListener {
}
