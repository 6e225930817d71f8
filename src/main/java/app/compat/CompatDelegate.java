/*
 * Groups small platform helpers with a default delegate whose instance methods mostly return their
 * input unchanged or do nothing. The static helpers create a saved-state controller, push
 * lifecycle events into an activity's LifecycleRegistry, attach the report fragment that drives
 * lifecycle dispatch, and delete text around a cursor while widening the range to cover whole
 * emoji spans. As a profile-install diagnostics sink, the delegate logs result codes under the
 * ProfileInstaller tag unless its mode is 24. The mode is fixed at construction, 13 by default,
 * and is the only per-instance state.
 */
package app.compat;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.KeyListener;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.lifecycle.ReportFragment;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

import java.util.Collections;
import java.util.List;

public class CompatDelegate implements MenuPresenter.Callback, profile.InstallDiagnostics {

    public static CompatDelegate instance;
    /**
     * Read only by the two profile-diagnostics callbacks: the value 24 turns both into no-ops, and
     * any other value lets them log.
     */
    public final int mode;

    public CompatDelegate() {
        // 13 is not 24, so an instance built this way logs every profile diagnostic.
        mode = 13;
    }

    public static androidx.savedstate.SavedStateRegistryController createSavedStateController(androidx.savedstate.SavedStateRegistryOwner owner) {
        // A null owner fails here with a Kotlin null-parameter exception before create() is
        // reached.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "owner");
        return androidx.savedstate.SavedStateRegistryController.create(owner);
    }

    /**
     * The event is forwarded only when the activity is a LifecycleOwner whose getLifecycle()
     * returns a LifecycleRegistry. Any other activity is ignored without error.
     */
    public static void dispatchLifecycleEvent(Activity activity, androidx.lifecycle.Lifecycle.Event event) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(event, "event");
        if (activity instanceof androidx.lifecycle.LifecycleOwner) {
            androidx.lifecycle.Lifecycle lifecycle = ((androidx.lifecycle.LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof androidx.lifecycle.LifecycleRegistry) {
                ((androidx.lifecycle.LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    // Deletes around a collapsed cursor and widens the range so that whole emoji spans are removed.
    public static boolean deleteSurroundingCodePoints(InputConnection ic, Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
        Object lock = emoji.EmojiManager.sharedLock;
        // Stays false unless at least one emoji span overlaps the computed range, so true means
        // this method actually removed text.
        boolean deleted = false;
        // A null editable or connection, or a negative length, returns false and leaves the text
        // untouched.
        if (editable != null && ic != null && beforeLength >= 0 && afterLength >= 0) {
            int start = Selection.getSelectionStart(editable);
            int end = Selection.getSelectionEnd(editable);
            // Only a collapsed cursor is handled: a missing selection (-1) or a selected range
            // returns false.
            if (start != -1 && end != -1 && start == end) {
                int rangeEnd;
                if (inCodePoints) {
                    // In code-point mode a surrogate pair counts as one unit, so the range is
                    // found by walking chars rather than by subtracting.
                    int remaining = Math.max(beforeLength, 0);
                    int textLength = editable.length();
                    backward: {
                        if (start >= 0 && textLength >= start && remaining >= 0) {
                            // Walks start left one char at a time. A plain char costs one code
                            // point. A low surrogate sets waitingForHigh, and the next char must
                            // then be a high surrogate, with the pair costing one. A high
                            // surrogate met first, or a low one not preceded by a high one, breaks
                            // to invalidBackward. Example: with text a, high, low, b, the cursor
                            // at 4 and beforeLength 2, the walk consumes b, then the pair, leaving
                            // start at 1.
                            invalidBackward: while (true) {
                                boolean waitingForHigh = false;
                                while (true) {
                                    if (remaining == 0) {
                                        break backward;
                                    }
                                    // Running past the first char with code points still wanted
                                    // clamps start to 0, unless a pair is half read, which counts
                                    // as malformed.
                                    if (--start < 0) {
                                        if (waitingForHigh) {
                                            break invalidBackward;
                                        }
                                        start = 0;
                                        break backward;
                                    }
                                    char ch = editable.charAt(start);
                                    if (waitingForHigh) {
                                        if (!Character.isHighSurrogate(ch)) {
                                            break invalidBackward;
                                        }
                                        remaining--;
                                        // Leaving the inner loop lets the outer loop restart with
                                        // waitingForHigh cleared for the next code point.
                                        break;
                                    }
                                    if (!Character.isSurrogate(ch)) {
                                        remaining--;
                                        continue;
                                    }
                                    if (Character.isHighSurrogate(ch)) {
                                        break invalidBackward;
                                    }
                                    waitingForHigh = true;
                                }
                            }
                        }
                        // Reached through invalidBackward or when the bounds guard fails; -1 marks
                        // a malformed or out-of-range start.
                        start = -1;
                    }
                    int remainingAfter = Math.max(afterLength, 0);
                    rangeEnd = editable.length();
                    forward: {
                        if (end >= 0 && rangeEnd >= end && remainingAfter >= 0) {
                            // Mirrors the backward walk: end moves right, a high surrogate must be
                            // followed by a low one, and a lone low surrogate is malformed.
                            invalidForward: while (true) {
                                boolean waitingForLow = false;
                                while (true) {
                                    if (remainingAfter == 0) {
                                        // Once every requested code point is consumed, rangeEnd
                                        // takes the advanced end.
                                        rangeEnd = end;
                                        break forward;
                                    }
                                    // rangeEnd still holds the text length here, so reaching it
                                    // ends the scan with the range running to the end of the text.
                                    if (end >= rangeEnd) {
                                        if (waitingForLow) {
                                            break invalidForward;
                                        }
                                        break forward;
                                    }
                                    char ch = editable.charAt(end);
                                    if (waitingForLow) {
                                        if (!Character.isLowSurrogate(ch)) {
                                            break invalidForward;
                                        }
                                        remainingAfter--;
                                        end++;
                                        break;
                                    }
                                    if (!Character.isSurrogate(ch)) {
                                        remainingAfter--;
                                        end++;
                                        continue;
                                    }
                                    if (Character.isLowSurrogate(ch)) {
                                        break invalidForward;
                                    }
                                    end++;
                                    waitingForLow = true;
                                }
                            }
                        }
                        // -1 marks a malformed or out-of-range end.
                        rangeEnd = -1;
                    }
                    // A malformed side aborts the whole call with false and deletes nothing.
                    if (start == -1 || rangeEnd == -1) {
                        return deleted;
                    }
                } else {
                    // In char mode the range is only clamped to the text. Example: cursor 2,
                    // beforeLength 5 and afterLength 4 in a 3-char text give 0 to 3.
                    start = Math.max(start - beforeLength, 0);
                    rangeEnd = Math.min(end + afterLength, editable.length());
                }
                // Only spans overlapping the range matter; if there are none, nothing is deleted
                // here and false is returned.
                emoji.EmojiGlyphSpan[] spans = editable.getSpans(start, rangeEnd, emoji.EmojiGlyphSpan.class);
                if (spans != null && spans.length > 0) {
                    for (emoji.EmojiGlyphSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        // Each span widens the range to its full extent so no emoji is cut in
                        // half. Example: range 5 to 6 with a span at 3 to 6 becomes 3 to 6.
                        start = Math.min(spanStart, start);
                        rangeEnd = Math.max(spanEnd, rangeEnd);
                    }
                    // The final bounds are clamped to 0 and the current text length before
                    // deleting.
                    int deleteStart = Math.max(start, 0);
                    int deleteEnd = Math.min(rangeEnd, editable.length());
                    // The batch-edit calls let the input connection treat the deletion as a single
                    // edit.
                    ic.beginBatchEdit();
                    editable.delete(deleteStart, deleteEnd);
                    ic.endBatchEdit();
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    public static void initLifecycleDispatch(Activity activity) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
        // From API 29 the callbacks are registered on the activity itself; the report fragment
        // below is added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.registerActivityLifecycleCallbacks(new ReportFragment.LifecycleCallbacks());
        }
        FragmentManager manager = activity.getFragmentManager();
        // The fixed-tag lookup stops repeated calls for one activity from adding a second report
        // fragment.
        if (manager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            manager.beginTransaction().add(new ReportFragment(), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // Runs the just-committed transaction now, so the fragment is already attached when
            // this method returns.
            manager.executePendingTransactions();
        }
    }

    public boolean isEmojiEnabled() {
        // The default delegate reports no emoji support; several other instance methods likewise
        // return their input or do nothing.
        return false;
    }

    @Override
    public final void onCloseMenu(MenuBuilder menu, boolean active) {
    }

    @Override
    public final boolean onOpenSubMenu(MenuBuilder menu) {
        return false;
    }

    @Override
    public final void onProfileCompressed() {
        // Mode 24 drops the message; every other mode logs it at debug level.
        switch (mode) {
            case 24:
                return;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
        }
    }

    @Override
    public final void onResultReceived(int code, Object data) {
        switch (mode) {
            case 24:
                return;
            default:
                {
                    String message;
                    // Each known code maps to a fixed message text that becomes the log line.
                    switch (code) {
                        case 1:
                            message = "RESULT_INSTALL_SUCCESS";
                            break;
                        case 2:
                            message = "RESULT_ALREADY_INSTALLED";
                            break;
                        case 3:
                            message = "RESULT_UNSUPPORTED_ART_VERSION";
                            break;
                        case 4:
                            message = "RESULT_NOT_WRITABLE";
                            break;
                        case 5:
                            message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                            break;
                        case 6:
                            message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                            break;
                        case 7:
                            message = "RESULT_IO_EXCEPTION";
                            break;
                        case 8:
                            message = "RESULT_PARSE_EXCEPTION";
                            break;
                        case 10:
                            message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                            break;
                        case 11:
                            message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                            break;
                        default:
                            // Unlisted codes, including 9, log an empty string.
                            message = "";
                            break;
                    }
                    // Codes 6, 7 and 8 are logged as errors with data cast to Throwable. For
                    // those codes data must be a Throwable or null.
                    if (code != 6 && code != 7 && code != 8) {
                        Log.d("ProfileInstaller", message);
                    } else {
                        Log.e("ProfileInstaller", message, (Throwable) data);
                    }
                    return;
                }
        }
    }

    public void onInstallComplete() {
    }

    public boolean hasEmojiSpans(Spannable spannable) {
        return false;
    }

    public TransformationMethod wrapTransformation(TransformationMethod method) {
        return method;
    }

    public InputConnection onCreateInputConnection(InputConnection ic, EditorInfo editorInfo) {
        return ic;
    }

    public void setFocusableState(boolean focusable) {
    }

    public void setDirectBootAware(boolean directBootAware) {
    }

    public KeyListener wrapKeyListener(KeyListener keyListener) {
        return keyListener;
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void setSelectAllOnFocus(boolean selectAllOnFocus) {
    }

    public ProviderInfo getProviderInfo(ResolveInfo info) {
        // The default delegate cannot resolve provider info and always throws.
        throw new IllegalStateException("Unable to get provider info prior to API 19");
    }

    public InputFilter[] filterInputs(InputFilter[] filters) {
        return filters;
    }

    /**
     * Returns the signatures array from the PackageInfo fetched with the GET_SIGNATURES flag.
     */
    public Signature[] getSignatures(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        // An unknown package raises NameNotFoundException to the caller.
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    public List queryLaunchers(PackageManager packageManager, Intent intent) {
        // Always returns an empty immutable list, so a caller that adds to it gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    public CompatDelegate(int mode) {
        // Passing 24 yields an instance whose diagnostics callbacks stay silent.
        this.mode = mode;
    }
}
