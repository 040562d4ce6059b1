/*
 * opened changes as soon as openMenu or closeMenu is called, while the animations still run. Each
 * end listener checks it, so a reversed animation fires no stale callback or hide.
 * dispatchTouchEvent keeps per-gesture state in downX, downY, swiping and closingTouch, all reset
 * on each down. Every open or close needs viewActivity, so attachToActivity must come first.
 */
package com.special.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.special.R;

/**
 * A side menu under the activity's content. attachToActivity puts this layout between the window's
 * decor view and the content; openMenu shrinks the content by the scale value and slides it right,
 * showing the left menu (header view, then the items) on the menu background. While open, a touch
 * on the content closes the menu. A sideways swipe opens it (rightwards) or closes it (leftwards).
 */
public class ResideMenu extends FrameLayout {

    /**
     * Each method runs when an open or close animation ends and the state still matches, not when
     * the call is made.
     */
    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    /**
     * Length in milliseconds of every open and close animation.
     */
    private static final long DURATION = 250;

    private ImageView ivBackground;
    private ImageView ivShadow;
    private View svLeftMenu;
    private LinearLayout layoutLeftMenu;
    private View viewActivity;
    private View headerView;
    private OnMenuListener menuListener;
    /**
     * Scale of the content while open: 0.5 halves both its width and its height.
     */
    private float scaleValue = 0.5f;
    private int menuMarginTop = 0;
    /**
     * Holds the target state, so isOpened is already true during the opening slide.
     */
    private boolean opened = false;
    private boolean shadowVisible = false;
    /**
     * True for a gesture that began on the shrunk content while the menu was open. That gesture is
     * kept from the views and closes the menu when lifted.
     */
    private boolean closingTouch = false;
    /**
     * True once the current gesture has been taken as a swipe. It is reset on every down.
     */
    private boolean swiping = false;
    private float downX, downY;

    public ResideMenu(Context context) {
        super(context);
        // The layout is inflated straight into this FrameLayout, so its views become this layout's
        // children.
        LayoutInflater.from(context).inflate(R.layout.layout_menu, this);
        ivBackground = (ImageView) findViewById(R.id.iv_background);
        ivShadow = (ImageView) findViewById(R.id.iv_shadow);
        svLeftMenu = findViewById(R.id.sv_left_menu);
        layoutLeftMenu = (LinearLayout) findViewById(R.id.layout_left_menu);
        // Only the left menu is used.
        findViewById(R.id.sv_right_menu).setVisibility(GONE);
        // The menu and the shadow start hidden, matching the closed state.
        svLeftMenu.setVisibility(INVISIBLE);
        ivShadow.setVisibility(INVISIBLE);
    }

    /**
     * Call after the activity's setContentView: its content becomes the top child of this menu.
     */
    public void attachToActivity(Activity activity) {
        // Child 0 of the decor is taken as the activity's whole view tree. It is moved, not
        // copied, and must leave the decor before addView, because a view can have only one
        // parent.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        viewActivity = decor.getChildAt(0);
        decor.removeViewAt(0);
        addView(viewActivity);
        // Putting this layout at the decor's index 0 puts it where the content was. The content
        // was added last here, so it draws above the menu views.
        decor.addView(this, 0);
    }

    public void setMenuBackground(int resId) {
        ivBackground.setImageResource(resId);
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        // The shadow shows only when it is enabled and the menu is open. While closed, this only
        // records the choice for the next open.
        ivShadow.setVisibility(visible && opened ? VISIBLE : INVISIBLE);
    }

    /**
     * The header is the first view of the left menu, above the items.
     */
    public void setHeaderView(View view) {
        // The old header is removed first, so there is at most one header and it always sits at
        // index 0.
        if (headerView != null) {
            layoutLeftMenu.removeView(headerView);
        }
        headerView = view;
        layoutLeftMenu.addView(view, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setHeaderViewHeight(int px) {
        // Without a header this does nothing, and the height is not kept for a later header.
        if (headerView != null) {
            headerView.getLayoutParams().height = px;
            headerView.requestLayout();
        }
    }

    public void setScaleValue(float scale) {
        // Read only in openMenu, so a menu that is already open keeps its current scale until it
        // is next opened.
        scaleValue = scale;
    }

    /**
     * Space between the header (or the top) and the first menu item.
     */
    public void setMenuMarginTop(int px) {
        // Read only by addMenuItem, so it must be set before the first item is added.
        menuMarginTop = px;
    }

    public void addMenuItem(View item) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // first is the child count before any item is added. With a header, the count 1 equals
        // first, so the first item gets the margin; the second sees 2 and gets none.
        int first = headerView == null ? 0 : 1;
        if (layoutLeftMenu.getChildCount() == first) {
            lp.topMargin = menuMarginTop;
        }
        layoutLeftMenu.addView(item, lp);
    }

    public void setMenuListener(OnMenuListener listener) {
        menuListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openMenu() {
        // Before attachToActivity there is no content to move, so opening and closing do nothing.
        if (viewActivity == null) {
            return;
        }
        opened = true;
        svLeftMenu.setVisibility(VISIBLE);
        // The content slides 60% of this layout's width; on a 1080 px layout that is 648 px.
        float dx = getWidth() * 0.6f;
        // With the pivot at the left edge, scaling keeps that edge in place and the translation
        // moves it to dx. At scale 0.5 on 1080 px, the content spans 648 to 1188 px and partly
        // leaves the screen.
        viewActivity.setPivotX(0);
        viewActivity.setPivotY(getHeight() / 2f);
        ivShadow.setPivotX(0);
        ivShadow.setPivotY(getHeight() / 2f);
        // At scale 0.5 the shadow goes to 0.525 and sits 2% of the width left of the content,
        // about 22 px on 1080, so its edge shows.
        if (shadowVisible) {
            ivShadow.setVisibility(VISIBLE);
            // The shadow is a little larger than the content and just behind it.
            ivShadow.animate().scaleX(scaleValue * 1.05f).scaleY(scaleValue * 1.05f)
                    .translationX(dx - getWidth() * 0.02f).setDuration(DURATION);
        }
        // The end listener acts only if the menu is still meant to be open, so calling closeMenu
        // during the slide fires no openMenu callback.
        viewActivity.animate().scaleX(scaleValue).scaleY(scaleValue).translationX(dx)
                .setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (opened && menuListener != null) {
                            menuListener.openMenu();
                        }
                    }
                });
    }

    public void closeMenu() {
        if (viewActivity == null) {
            return;
        }
        opened = false;
        // The shadow animates back even when hidden, so the next open starts from its rest state.
        ivShadow.animate().scaleX(1f).scaleY(1f).translationX(0).setDuration(DURATION);
        viewActivity.animate().scaleX(1f).scaleY(1f).translationX(0)
                .setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The menu is hidden only after the slide ends, so it stays visible while
                        // the content returns. A reopen during the slide leaves it shown.
                        if (!opened) {
                            svLeftMenu.setVisibility(INVISIBLE);
                            ivShadow.setVisibility(INVISIBLE);
                            if (menuListener != null) {
                                menuListener.closeMenu();
                            }
                        }
                    }
                });
    }

    /**
     * Nothing here sets views apart from the menu's touch handling, so there is nothing to clear.
     */
    public void clearIgnoredViewList() {
    }

    /**
     * The activity hands every touch here. A mainly sideways move past the touch slop is a swipe:
     * it is taken from the views and opens or closes the menu. While the menu is open, a touch that
     * starts on the (shrunk) content is kept from it and closes the menu when lifted; all other
     * touches go to the views as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // On down the gesture state is reset, and closingTouch is decided from where the
            // finger lands, while the content is still shrunk.
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            closingTouch = opened && viewActivity != null && isOnContent(ev);
        } else if (action == MotionEvent.ACTION_MOVE && !swiping) {
            float dx = ev.getX() - downX;
            // A swipe needs three things: a move beyond the touch slop, more sideways than
            // vertical, and in the direction that changes the state (right when closed, left when
            // open). With a 24 px slop, dx 40 and dy 10 opens a closed menu; dx -40 does nothing.
            // A swipe overrides closingTouch.
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(ev.getY() - downY) && (dx > 0) != opened) {
                swiping = true;
                closingTouch = false;
                // The views have already seen the down and maybe some moves. A copy of the event
                // changed to CANCEL ends the gesture for them, so no press or click follows.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                if (opened) {
                    closeMenu();
                } else {
                    openMenu();
                }
            }
        }
        // Once swiping, every later event of the gesture is eaten, up included.
        if (swiping) {
            return true;
        }
        // A closing gesture never reaches the views. Only an up closes the menu; a cancel just
        // ends the gesture.
        if (closingTouch) {
            if (action == MotionEvent.ACTION_UP) {
                closingTouch = false;
                closeMenu();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                closingTouch = false;
            }
            return true;
        }
        // Any other event goes through normal dispatch.
        return super.dispatchTouchEvent(ev);
    }

    private boolean isOnContent(MotionEvent ev) {
        Rect r = new Rect();
        // getHitRect gives the content's bounds in this layout's coordinates after scale and
        // translation. That matches the shrunk content and the coordinate space of ev.
        viewActivity.getHitRect(r);
        return r.contains((int) ev.getX(), (int) ev.getY());
    }
}
