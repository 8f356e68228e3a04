/*
 * Projects card corners and outline points from model space into view pixels with a fixed camera.
 * project rebuilds the projection, view and model matrices for the given size and angles, stores
 * their product in mvpMatrix, and writes the four corners of one face. projectDepthContour reads
 * that stored matrix, so it must follow project for the same size and angles. The model turns the
 * card 90° about Y, so its thickness lies along model x, the faces sit at x = ∓HALF_THICKNESS, and
 * the card's width runs along z.
 */
package org.telegram.ui.Wallet;

import android.opengl.Matrix;

final class WalletCardProjection {

    private static final float CAMERA_DISTANCE = 6.7f;
    private static final float FIELD_OF_VIEW = 10.4f;
    private static final float CARD_ASPECT = 1.64f;
    private static final float MODEL_HALF_WIDTH = 1f;
    private static final float MODEL_SCALE = 0.965f;
    private static final float FRONT_FACE_X = -WalletCardGeometry.HALF_THICKNESS;
    private static final float BACK_FACE_X = WalletCardGeometry.HALF_THICKNESS;

    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] viewModelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] point = new float[4];
    private final float[] clipPoint = new float[4];

    private static void setProjectionMatrix(float[] matrix, int width, int height) {
        // Finds the card width s for which the card height s / 1.64 plus the leftover width w - s
        // equals the view height. For 1000×700, s ≈ 769 and the card height ≈ 469. Falls back to
        // the full width when s is not positive or is wider than the view.
        float subjectWidth = (width - height) / (1f - 1f / CARD_ASPECT);
        if (subjectWidth <= 0 || subjectWidth > width) {
            subjectWidth = width;
        }
        float subjectAspect = subjectWidth / CARD_ASPECT;
        // Widen the field of view by how far the view height exceeds the card's visible height.
        float centeredSubjectScale = height / Math.max(1f, subjectAspect);
        // Widens the 10.4° base field of view by the ratio of view height to card height; for
        // 1000×700 that ratio is about 1.49.
        double fieldOfView = Math.atan(Math.tan(Math.toRadians(FIELD_OF_VIEW / 2f)) * centeredSubjectScale) * 2;
        Matrix.perspectiveM(matrix, 0, (float) Math.toDegrees(fieldOfView), (float) width / Math.max(1, height), 0.1f, 20f);
    }

    private static void setViewMatrix(float[] matrix) {
        // Camera on +z at 6.7 units, looking at the origin with y up; the 0.1–20 clip range above
        // contains the card.
        Matrix.setLookAtM(matrix, 0, 0, 0, CAMERA_DISTANCE, 0, 0, 0, 0, 1, 0);
    }

    private static void setModelMatrix(float[] matrix, float rotationX, float rotationY) {
        Matrix.setIdentityM(matrix, 0);
        // Applies the tilt about x, then about y, then the fixed 90° turn, a small -0.02 shift and
        // the 0.965 scale.
        Matrix.rotateM(matrix, 0, -rotationX, 1, 0, 0);
        Matrix.rotateM(matrix, 0, -rotationY, 0, 1, 0);
        Matrix.rotateM(matrix, 0, 90, 0, 1, 0);
        Matrix.translateM(matrix, 0, -0.02f, 0, 0);
        Matrix.scaleM(matrix, 0, MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
    }

    void project(int width, int height, float rotationX, float rotationY, boolean back, float[] output) {
        setProjectionMatrix(projectionMatrix, width, height);
        setViewMatrix(viewMatrix);
        setModelMatrix(modelMatrix, rotationX, rotationY);
        Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);

        float x = back ? BACK_FACE_X : FRONT_FACE_X;
        // The back face swaps its left and right z, so its corner order is mirrored against the
        // front's. Corners are written as top-left, top-right, bottom-right, bottom-left in x, y
        // pairs.
        float leftZ = back ? 1 : -1;
        float rightZ = -leftZ;
        projectPoint(x, WalletCardGeometry.TOP, leftZ, width, height, output, 0);
        projectPoint(x, WalletCardGeometry.TOP, rightZ, width, height, output, 2);
        projectPoint(x, WalletCardGeometry.BOTTOM, rightZ, width, height, output, 4);
        projectPoint(x, WalletCardGeometry.BOTTOM, leftZ, width, height, output, 6);
    }

    void projectDepthContour(
        int width,
        int height,
        float[] localPoints,
        float[] frontOutput,
        float[] backOutput,
        float[] depth
    ) {
        for (int i = 0; i < localPoints.length / 2; i++) {
            // localPoints are (u, v) pairs in 0..1: v = 0 maps to TOP and v = 1 to BOTTOM, and u
            // maps to z from -1 to 1. Each pair's depth is the mean normalized depth of its front
            // and back projections.
            float y = WalletCardGeometry.TOP - localPoints[i * 2 + 1] * (WalletCardGeometry.TOP - WalletCardGeometry.BOTTOM);
            float z = (localPoints[i * 2] * 2f - 1f) * MODEL_HALF_WIDTH;
            float frontDepth = projectPoint(FRONT_FACE_X, y, z, width, height, frontOutput, i * 2);
            float backDepth = projectPoint(BACK_FACE_X, y, z, width, height, backOutput, i * 2);
            depth[i] = 0.5f * (frontDepth + backDepth);
        }
    }

    private float projectPoint(float x, float y, float z, int width, int height, float[] output, int offset) {
        point[0] = x;
        point[1] = y;
        point[2] = z;
        point[3] = 1;
        Matrix.multiplyMV(clipPoint, 0, mvpMatrix, 0, point, 0);
        // Perspective divide, then a mapping to pixels with y flipped so that it grows downward;
        // returns the normalized z for depth.
        float inverseW = 1f / clipPoint[3];
        output[offset] = (0.5f + 0.5f * clipPoint[0] * inverseW) * width;
        output[offset + 1] = (0.5f - 0.5f * clipPoint[1] * inverseW) * height;
        return clipPoint[2] * inverseW;
    }
}
