/*
 * STAND-IN for the native libraries of OpenConnect for Android (libopenconnect, libstoken and
 * libandroidbridge), which MyVPNApplication loads at start. The app calls none of their functions:
 * the OpenConnect engine is the Java stand-in app.openconnect.core.OpenVpnService. This source is
 * built by stubs/native/build.sh once under each of the three names, so System.loadLibrary finds
 * them; each library holds only this marker.
 */
const char openconnect_standin[] = "stand-in for the OpenConnect native libraries (no functions)";
