/*
 * Slides views in or out with 500 ms TranslateAnimation runs sized by the view's current width or
 * height. hide moves the view out toward TOP, BOTTOM, LEFT or RIGHT and sets it GONE when the
 * slide ends; CENTER matches no case and does nothing. show makes the view VISIBLE when the slide
 * starts and moves it into place; every direction except BOTTOM drops it from one height above,
 * and TOP and BOTTOM also raise it above its siblings.
 */
package com.valrevio.dimension.common;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ViewSlider {
    public enum Direction {TOP, BOTTOM, LEFT, RIGHT, CENTER}

    /**
     * Duration in ms of every slide.
     */
    private static int durationMs = 500;

    /**
     * Sizes are read at call time; a view not yet laid out has width and height 0, so the slide
     * covers no distance.
     */
    public static void hide(final View view, final ViewSlider.Direction direction) {
        switch (direction) {
            case TOP:
                slideOutToTop(view);
                break;
            case BOTTOM:
                slideOutToBottom(view);
                break;
            case LEFT:
                slideOutToLeft(view);
                break;
            case RIGHT:
                slideOutToRight(view);
                break;
        }
    }

    /**
     * The switch has no default, and a null direction throws NullPointerException.
     */
    public static void show(final View view, final ViewSlider.Direction direction) {
        switch (direction) {
            case TOP:
                slideInFromTopFront(view);
                break;
            case BOTTOM:
                slideInFromBottom(view);
                break;
            case LEFT:
                slideInFromTopLeft(view);
                break;
            case RIGHT:
                slideInFromTopRight(view);
                break;
            case CENTER:
                slideInFromTopCenter(view);
                break;
        }
    }

    private static void slideOutToBottom(final View view) {
        // The four arguments are x from, x to, y from, y to as pixel offsets; with a height of 200
        // the view moves from 0 to 200 pixels down.
        TranslateAnimation slideOut = new TranslateAnimation(0, 0, 0, view.getHeight());
        slideOut.setDuration(durationMs);
        // Fill-after holds the view at its end offset until onAnimationEnd clears it, so it does
        // not jump back before it is hidden.
        slideOut.setFillAfter(true);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // clearAnimation drops the held offset, so when the view is shown again it starts
                // from its layout position.
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(slideOut);
    }

    private static void slideOutToLeft(final View view) {
        // A negative x offset moves the view left by its full width; a width of 300 ends at -300.
        TranslateAnimation slideOut = new TranslateAnimation(0, -view.getWidth(), 0, 0);
        slideOut.setDuration(durationMs);
        slideOut.setFillAfter(true);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(slideOut);
    }

    private static void slideOutToRight(final View view) {
        // Same as slideOutToLeft with the sign of the x offset flipped.
        TranslateAnimation slideOut = new TranslateAnimation(0, view.getWidth(), 0, 0);
        slideOut.setDuration(durationMs);
        slideOut.setFillAfter(true);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(slideOut);
    }

    private static void slideOutToTop(final View view) {
        // Ends one full height above its place.
        TranslateAnimation slideOut = new TranslateAnimation(0, 0, 0, -view.getHeight());
        slideOut.setDuration(durationMs);
        slideOut.setFillAfter(true);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(slideOut);
    }

    private static void slideInFromBottom(final View view) {
        // Starts one height below its place and ends at 0, so with height 200 it rises 200 pixels.
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, view.getHeight(), 0);
        slideIn.setDuration(durationMs);
        slideIn.setFillAfter(true);
        // ZORDER_TOP draws the view above its siblings during the slide.
        slideIn.setZAdjustment(Animation.ZORDER_TOP);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the view is drawn during the slide.
                view.setVisibility(View.VISIBLE);
                // bringToFront reorders the view within its parent, so unlike ZORDER_TOP it stays
                // on top after the slide ends.
                view.bringToFront();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(slideIn);
    }

    private static void slideInFromTopCenter(final View view) {
        // Starts one height above, for example -200 for a 200-pixel view, and drops to 0 without
        // being raised over siblings.
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        slideIn.setDuration(durationMs);
        // Fill-after at offset 0 leaves the view where its layout puts it, so onAnimationEnd has
        // nothing to do.
        slideIn.setFillAfter(true);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(slideIn);
    }

    private static void slideInFromTopLeft(final View view) {
        // Same slide as slideInFromTopCenter; the left direction does not change the motion.
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        slideIn.setDuration(durationMs);
        slideIn.setFillAfter(true);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(slideIn);
    }

    private static void slideInFromTopRight(final View view) {
        // Same slide as slideInFromTopCenter; the right direction does not change the motion.
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        slideIn.setDuration(durationMs);
        slideIn.setFillAfter(true);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(slideIn);
    }

    private static void slideInFromTopFront(final View view) {
        // The slide show uses for TOP: down from one height above, raised over siblings like
        // slideInFromBottom.
        TranslateAnimation slideIn = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        slideIn.setDuration(durationMs);
        slideIn.setFillAfter(true);
        slideIn.setZAdjustment(Animation.ZORDER_TOP);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
                view.bringToFront();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(slideIn);
    }
}
