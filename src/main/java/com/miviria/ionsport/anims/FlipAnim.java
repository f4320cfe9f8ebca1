/*
 * Turns a view about its vertical axis through its middle on every frame, and at the halfway point
 * hides one face and shows the other. reverse() swaps which face leaves and which comes in for the
 * next run.
 */
package com.miviria.ionsport.anims;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips a view over its vertical axis from one face to the other: the first half turns the face
 * shown away, the second brings the other in. reverse() flips back.
 */
public class FlipAnim extends Animation {
    private View fromView;
    private View toView;
    private final Camera camera = new Camera();
    private float centerX, centerY;
    /**
     * Set once the faces have been switched, so the visibility change is made on the first frame
     * at or past the midpoint and not again on later frames.
     */
    private boolean swapped = false;

    public FlipAnim(View fromView, View toView, long duration) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(duration);
        setFillAfter(false);
    }

    public void reverse() {
        View view = fromView;
        fromView = toView;
        toView = view;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The angle runs 0 to 90 in the first half, and from the midpoint 180 is taken off so it
        // runs -90 to 0. At 0.25 it is 45; at 0.75 it is 135 - 180 = -45, so the incoming face is
        // never drawn mirrored.
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            degrees -= 180f;
            if (!swapped) {
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
                swapped = true;
            }
        }
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Camera rotation pivots at the origin, so the center is moved there first and back after,
        // which makes the view turn about its own middle.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
