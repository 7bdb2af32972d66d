/*
 * CoordinatorLayout behavior that collapses the sibling just before the scrolling view when the
 * user scrolls down and expands it when scrolling up. The expanded field tracks the current state,
 * idle blocks new animations until the running one ends, and anchorId records which sibling was
 * animated. The saved state holds expanded and anchorId, and a restore in the collapsed state
 * collapses that sibling again.
 */
package ru.valvonex.tools.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.customview.view.AbsSavedState;

import com.google.android.material.appbar.AppBarLayout;

import app.core.utils.SimpleAnimationListener;
import app.core.views.ViewUtils;

public class ExpandCollapseScrollBehavior extends AppBarLayout.ScrollingViewBehavior {

    /**
     * Starting true means the first reaction is to a downward scroll (positive dy).
     */
    private boolean expanded = true;
    /**
     * False while an animation runs; onNestedPreScroll ignores scrolls during that time.
     */
    private boolean idle = true;
    private int anchorId;

    public ExpandCollapseScrollBehavior() {
        super();
    }

    public ExpandCollapseScrollBehavior(final Context context, final AttributeSet attrs) { super(context, attrs); }

    /**
     * idle is cleared before the animation starts and set again only from its end callback.
     */
    private void animateChild(final View v, final boolean up) {
        idle = false;
        ViewUtils.animateExpand(v, up, new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    super.onAnimationEnd(animation);
                    idle = true;
                }
            });
    }

    @Override
    public void onRestoreInstanceState(final CoordinatorLayout parent, final View child, final Parcelable state) {
        // The cast relies on the state having come from onSaveInstanceState below.
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(parent, child, ss.getSuperState());
        expanded = ss.expanded;
        anchorId = ss.anchorId;
        if (!expanded) {
            // The sibling is found by its saved id in the child's parent, so that id must identify
            // it there.
            View toolBar = ((ViewGroup)child.getParent()).findViewById(anchorId);
            ViewUtils.collapse(toolBar);
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Negative dy is an upward scroll, which asks to expand.
        final boolean expand = dy < 0;
        // Skips when already in the wanted state, while an animation runs, or for small moves: dy
        // of 30 or -30 is ignored, 31 toggles.
        if (expanded == expand || !idle || Math.abs(dy) <= 30) {
            return;
        }
        // Set before the animation ends, so a quick reverse scroll is held back by idle, not by
        // this flag.
        expanded = expand;
        final ViewGroup contentFrame = (ViewGroup)target.getParent();

        // animate the sibling placed right before the scrolling view
        View previousChild = null;
        // previousChild lags one step behind c, so on reaching target it holds the preceding
        // sibling, whose id is kept for restoring.
        for (int i = 0; i < contentFrame.getChildCount(); i++) {
            View c = contentFrame.getChildAt(i);
            if (c == target) {
                anchorId = previousChild.getId();
                animateChild(previousChild, expand);
                break;
            }
            previousChild = c;
        }
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final View child, final View directTargetChild, final View target, final int nestedScrollAxes, final int type) {
        // Only a purely vertical axis value is accepted; anything else makes the behavior ignore
        // the scroll.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public Parcelable onSaveInstanceState(final CoordinatorLayout parent, final View child) {
        final Parcelable superState = super.onSaveInstanceState(parent, child);
        // Bundles expanded and anchorId with the superclass state so onRestoreInstanceState can
        // reapply them.
        return new SavedState(superState, expanded, anchorId);
    }

    static protected class SavedState extends AbsSavedState {

        public boolean expanded;
        public int anchorId;

        protected SavedState(final Parcelable superState, boolean expanded, int anchorId) {
            super(superState);
            this.expanded = expanded;
            this.anchorId = anchorId;
        }

        protected SavedState(final Parcel in) {
            this(in, null);
        }

        protected SavedState(final Parcel in, final ClassLoader loader) {
            super(in, loader);
            // Reads in the same order writeToParcel writes: expanded as 1 or 0, then anchorId.
            expanded = in.readInt() > 0;
            anchorId = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(expanded ? 1 : 0);
            dest.writeInt(anchorId);
        }

        /**
         * The class-loader variant lets the superclass state be read with the caller's loader.
         */
        public static final Creator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in, final ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }
}
