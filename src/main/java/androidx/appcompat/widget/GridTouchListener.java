package androidx.appcompat.widget;

import android.view.MotionEvent;
import android.view.View;

import com.velnerix.parsvpnpublic.MainActivity;
import com.velnerix.parsvpnpublic.MainClickListener;

/**
 * Touch listener of this project (not an appcompat class). Kind 1: the per-app icon grid in the
 * drawer. The grid only shows the chosen apps' icons, so it takes the touches itself (the drawer
 * does not scroll away under it) and a tap opens the app chooser like the choose button.
 */
public final class GridTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public GridTouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (kind == 1) {
            if (view.getParent() != null) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                new MainClickListener((MainActivity) target, 5).onClick(view);
            }
            return true;
        }
        return false;
    }
}
