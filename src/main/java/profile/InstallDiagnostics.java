package profile;

/** Receives the profile installer's diagnostics: the compressed-profile notice and result codes. */
public interface InstallDiagnostics {

    void onProfileCompressed();

    void onResultReceived(int code, Object data);
}
