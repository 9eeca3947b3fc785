/*
 * Fits a natural cubic spline through (x, y) points. getSplines passes the points to
 * solveForCoeffs, which builds a tridiagonal system from the gaps between neighbours and has solve
 * find each knot's quadratic coefficient c. The linear b and cubic d terms follow from c, and each
 * point then becomes one Spline whose calc evaluates its cubic from that point's x.
 */
package com.norrinor.eu.virtualtycoon.math;

import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

public class Spline {
	public static final String TAG = Spline.class.getSimpleName();
	
	public float y = 0;
	public float b = 0;
	public float c = 0;
	public float d = 0;	
	public float x = 0;
	
	public Spline(float fy, float fx, float fb, float fc, float fd){
		y = fy;
		x = fx;
		b = fb;
		c = fc;
		d = fd;
	}
	
	/**
	 * Evaluates the cubic at the offset xf - x; with y=1, b=2, c=0, d=1, x=3, calc(5) uses offset
	 * 2 and gives 1+4+0+8=13.
	 */
	public float calc(float xf) {
		xf = xf - x;
		return y + b * xf + c * (float)Math.pow(xf,2) + d * (float)Math.pow(xf,3);
	}

	/**
	 * Returns rows b, c and d indexed by point, or null for fewer than two points; neighbouring x
	 * values must differ because each gap h is a divisor.
	 */
	public static float[][] solveForCoeffs(ArrayList<float[]> points){	

		if(points.size() > 1){
			float[][] coeffs = new float[3][points.size()];

			float[][] A = new float[points.size()][points.size()];
			float[] b = new float[points.size()];

			float[] h = new float[points.size()];
			float[] yi = new float[points.size()];

			for(int i=0; i < points.size()-1; i++){
				//make the delta points
				float[] p1 = points.get(i);
				float[] p2 = points.get(i + 1);
				h[i] = p2[0]-p1[0];			// delta x!!!
				yi[i] = p2[1]-p1[1];		// delta y!!!
			}

			//build up a big matrix
			A[0][0] = 1;
			// The first and last rows pin c to zero, which gives zero curvature at both ends.
			b[0] = 0;

			for(int i=1; i < points.size()-1; i++){
				A[i][i-1] = h[i-1];
				A[i][i] = 2 * h[i-1] + 2 * h[i];
				A[i][i+1] = h[i];
				b[i] = 3 * (((yi[i]) / (h[i])) - ((yi[i-1]) / (h[i-1])));
			}

			A[points.size() - 1][points.size() - 1] = 1;
			b[points.size() - 1] = 0;

			//solve
			
			float[] c = solve(A,b);
			coeffs[1] = c;

			// For (0,0),(1,1),(2,0), c comes out as 0, -1.5, 0, giving d0=-0.5, b0=1.5, d1=0.5,
			// b1=0; the last point's b and d stay zero.
			for(int i=0; i < c.length-1; i++){
				coeffs[2][i] = (c[i+1] - c[i]) / (3 * h[i]);
				coeffs[0][i] = yi[i] / h[i] - (c[i]) * h[i] - coeffs[2][i] * h[i] * h[i];
			}
			
			return coeffs;
		}else{
			Log.d(TAG, "Can't interpolate between 1 or less points. Bailing out.");
			return null;
		}

	}

	/**
	 * Forward elimination then back substitution, overwriting A and b. The last row is never
	 * eliminated, so its sub-diagonal entry must already be zero, as solveForCoeffs leaves it.
	 */
	public static float[] solve(float[][] A, float[] b){

		float[] x = new float[b.length];

		//triangulate
		for (int i = 0; i<b.length-2; i = i + 1) {
			float factor = (A[i+1][i] / A[i][i]);
			A[i+1][i] = A[i+1][i] - A[i][i] * factor;
			A[i+1][i+1] = A[i+1][i+1] - A[i][i+1] * factor;
			A[i+1][i+2] = A[i+1][i+2] - A[i][i+2] * factor;
			b[i+1] = b[i+1] - b[i] * factor;
		}
		x[b.length-1] = b[b.length-1] / A[b.length-1][b.length-1];	

		for (int i = b.length-2; i >= 0; i = i - 1) {
			x[i] = (b[i] - A[i][i+1] * x[i+1]) / A[i][i];
		}

		return x;
	}

	/**
	 * With fewer than two points this returns an empty list and logs no timing.
	 */
	public static ArrayList<Spline> getSplines(ArrayList<float[]> points){
		//benchmark stuff		
		long startTime = System.currentTimeMillis();
		
		float[][] coeffs = solveForCoeffs(points);
		ArrayList<Spline> splines = new ArrayList<Spline>();
		if(coeffs != null){
			for(int i=0; i < points.size(); i++){
				float[] p = points.get(i);
				splines.add(new Spline(p[1], p[0], coeffs[0][i], coeffs[1][i], coeffs[2][i]));
			}
			
			//benchmark stuff
			long endTime = System.currentTimeMillis();
			long duration = endTime - startTime;
			
			Log.d(TAG,"Splines took " + duration + "ms to calculate");
		}


		return splines;
	}
}
