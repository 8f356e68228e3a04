/*
 * Finds the screen rectangle that a rectangle on the card's front face covers, and a bound on how
 * much texture coordinate changes per screen pixel. It writes the face as a projective map from
 * texture (u, v) to clip (x, y, w), inverts it, and bounds the inverse's derivatives over the view
 * to get the step. It then widens the rectangle by filtering margins and projects its corners. On
 * degenerate input it returns early, leaving bounds over the whole view and steps of infinity. The
 * short overload uses a 1024×625 texture without mipmaps.
 */
package org.telegram.ui.Wallet;

final class WalletCardQrBounds {

	private static final double CARD_HEIGHT = 1.219512;

	static void compute(
		float[] mvpMatrix,
		int width,
		int height,
		float localMinX,
		float localMinY,
		float localMaxX,
		float localMaxY,
		int[] bounds,
		float[] textureStep
	) {
		compute(mvpMatrix, width, height, localMinX, localMinY, localMaxX, localMaxY, 1024, 625, false, bounds, textureStep);
	}

	static void compute(
		float[] mvpMatrix,
		int width,
		int height,
		float localMinX,
		float localMinY,
		float localMaxX,
		float localMaxY,
		int textureWidth,
		int textureHeight,
		boolean mipmapped,
		int[] bounds,
		float[] textureStep
	) {
		textureStep[0] = textureStep[1] = Float.POSITIVE_INFINITY;
		bounds[0] = bounds[1] = 0;
		bounds[2] = width;
		bounds[3] = height;
		if (width <= 0 || height <= 0) return;

		// Mapping of the front face point (u, v, 1) to clip-space (x, y, w).
		double faceX = -WalletCardGeometry.HALF_THICKNESS;
		// z = 2u - 1 and y = 0.5 × CARD_HEIGHT - CARD_HEIGHT × v; the column-major mvpMatrix has
		// the x, y and z columns at 0, 4 and 8 and translation at 12, which gives these a/b/c
		// coefficients.
		double ax = 2 * mvpMatrix[8];
		double bx = -CARD_HEIGHT * mvpMatrix[4];
		double cx = faceX * mvpMatrix[0] + 0.5 * CARD_HEIGHT * mvpMatrix[4] - mvpMatrix[8] + mvpMatrix[12];
		double ay = 2 * mvpMatrix[9];
		double by = -CARD_HEIGHT * mvpMatrix[5];
		double cy = faceX * mvpMatrix[1] + 0.5 * CARD_HEIGHT * mvpMatrix[5] - mvpMatrix[9] + mvpMatrix[13];
		double aw = 2 * mvpMatrix[11];
		double bw = -CARD_HEIGHT * mvpMatrix[7];
		double cw = faceX * mvpMatrix[3] + 0.5 * CARD_HEIGHT * mvpMatrix[7] - mvpMatrix[11] + mvpMatrix[15];
		double determinant = ax * (by * cw - cy * bw)
			- bx * (ay * cw - cy * aw)
			+ cx * (ay * bw - by * aw);
		if (Math.abs(determinant) < 1e-12) return;

		// Inverse of that mapping.
		double dudx = (by * cw - cy * bw) / determinant;
		double dudy = (cx * bw - bx * cw) / determinant;
		double dudw = (bx * cy - cx * by) / determinant;
		double dvdx = (cy * aw - ay * cw) / determinant;
		double dvdy = (ax * cw - cx * aw) / determinant;
		double dvdw = (cx * ay - ax * cy) / determinant;
		double ddx = (ay * bw - by * aw) / determinant;
		double ddy = (bx * aw - ax * bw) / determinant;
		double ddw = (ax * by - bx * ay) / determinant;

		// Bound of the texture-space step per screen pixel.
		double coeffX = 1.0 + 4.0 / width;
		double coeffY = 1.0 + 4.0 / height;
		double hMin = ddw - Math.abs(ddx) * coeffX - Math.abs(ddy) * coeffY;
		if (hMin <= 1e-9) return;
		double derivativeDenominator = hMin * hMin;
		// Quotient rule for u / d: the numerator is bounded by its largest value and the
		// denominator by hMin², then scaled by 2 / size to convert to change per pixel, and the x
		// and y terms are summed.
		double mipU = ((Math.abs(dudx * ddy - ddx * dudy) * coeffY + Math.abs(dudx * ddw - ddx * dudw)) * 2.0 / width
			+ (Math.abs(dudy * ddx - ddy * dudx) * coeffX + Math.abs(dudy * ddw - ddy * dudw)) * 2.0 / height)
			/ derivativeDenominator;
		double mipV = ((Math.abs(dvdx * ddy - ddx * dvdy) * coeffY + Math.abs(dvdx * ddw - ddx * dvdw)) * 2.0 / width
			+ (Math.abs(dvdy * ddx - ddy * dvdx) * coeffX + Math.abs(dvdy * ddw - ddy * dvdw)) * 2.0 / height)
			/ derivativeDenominator;
		textureStep[0] = (float) mipU;
		textureStep[1] = (float) mipV;
		// Linear filtering reads at least one texel, or 1.5 steps when more; two more texels are
		// added as margin.
		double linearU = Math.max(1.0 / textureWidth, 1.5 * mipU);
		double linearV = Math.max(1.0 / textureHeight, 1.5 * mipV);
		double scanMarginU = linearU + 2.0 / textureWidth;
		double scanMarginV = linearV + 2.0 / textureHeight;
		if (mipmapped) {
			// With mipmaps the margin grows with the number of texels per pixel, with a floor of
			// 1.
			double levelsAfterLinear = Math.max(1.0, Math.max(textureWidth * mipU, textureHeight * mipV));
			scanMarginU += 4 * levelsAfterLinear / textureWidth;
			scanMarginV += 4 * levelsAfterLinear / textureHeight;
		}

		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < 4; i++) {
			// Bits 0 and 1 of i choose the min or max u and v, giving the four widened corners.
			double u = (i & 1) == 0 ? localMinX - scanMarginU : localMaxX + scanMarginU;
			double v = (i & 2) == 0 ? localMinY - scanMarginV : localMaxY + scanMarginV;
			double w = aw * u + bw * v + cw;
			// A corner at or behind the camera leaves the full-view defaults in place.
			if (w <= 1e-9) return;
			double x = (ax * u + bx * v + cx) / w;
			double y = (ay * u + by * v + cy) / w;
			double screenX = width * (0.5 + 0.5 * x);
			double screenY = height * (0.5 + 0.5 * y);
			if (!Double.isFinite(screenX) || !Double.isFinite(screenY)) return;
			minX = Math.min(minX, screenX);
			maxX = Math.max(maxX, screenX);
			minY = Math.min(minY, screenY);
			maxY = Math.max(maxY, screenY);
		}
		// Floored and ceiled with 2 pixels of padding, then clamped to the view; bounds end as
		// left, top, width, height.
		int left = (int) Math.max(0, Math.min(width, Math.floor(minX) - 2));
		int top = (int) Math.max(0, Math.min(height, Math.floor(minY) - 2));
		int right = (int) Math.max(0, Math.min(width, Math.ceil(maxX) + 2));
		int bottom = (int) Math.max(0, Math.min(height, Math.ceil(maxY) + 2));
		bounds[0] = left;
		bounds[1] = top;
		bounds[2] = Math.max(0, right - left);
		bounds[3] = Math.max(0, bottom - top);
	}
}
