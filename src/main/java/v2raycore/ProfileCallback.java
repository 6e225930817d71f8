package v2raycore;

/**
 * Receives what V2rayCore.fetchProfile fetched. Both methods run on the main thread.
 */
public interface ProfileCallback {

    /** The profile text as the server sent it (a V2Ray JSON or an OpenVPN profile). */
    void onProfileLoaded(String profile);

    /** The profile could not be fetched: a network error or a non-2xx answer. */
    void onProfileFailed(Exception error);
}
