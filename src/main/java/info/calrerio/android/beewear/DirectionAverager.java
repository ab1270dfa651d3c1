/*
 * Smooths compass angles in degrees by keeping the last 15 readings, unwrapping jumps across the
 * ±180 seam into a continuous sequence, and averaging it. setRotate records and recomputes,
 * getRotate reads the mean, and all list access locks on nextRotateArray.
 */
package info.calrerio.android.beewear;

import java.util.ArrayList;

public class DirectionAverager {

	private static final int BUFFER_MAX = 15;
	private ArrayList<Float> nextRotateArray;
	private ArrayList<Float> rotateDiffArray;
	private ArrayList<Float> unwrappedRotateArray;
	private float nextRotate;
	
	public DirectionAverager() {
		nextRotateArray  = new ArrayList<Float>(BUFFER_MAX);
		rotateDiffArray = new ArrayList<Float>(BUFFER_MAX);
		unwrappedRotateArray = new ArrayList<Float>(BUFFER_MAX);
		nextRotate = 0;
	}
	/**
	 * Example: readings 179 then -179 give steps 0 and 2, so the unwrapped values are 179 and 181,
	 * and the mean is 180 rather than 0.
	 */
	public void setRotate(float rotate) {
		nextRotate = rotate;

		synchronized(nextRotateArray) {
			nextRotateArray.add(rotate);
			if (BUFFER_MAX < nextRotateArray.size()) {
				nextRotateArray.remove(0);
			}

			// 放射状の値を連続させる。179〜-179みたいな
			angleNormalize(rotateDiffArray);
			
			// sumを計算
			float preNum = nextRotateArray.get(0);
			unwrappedRotateArray.clear();
			for(float f : rotateDiffArray) {
				preNum = preNum + f;
				unwrappedRotateArray.add(preNum);
			}
		}
	}
	/**
	 * With fewer than two samples it returns the last raw reading; the mean is not wrapped, so
	 * values like 181 can come out and rounding can map them.
	 */
	public float getRotate() {
		float result = 0;
		
		synchronized(nextRotateArray) {
			if (unwrappedRotateArray.size() <= 1) {
				result = nextRotate;
			} else {
				// 平均値を取る
				for(float f : unwrappedRotateArray) {
					result = result + f;
				}
				result = result / unwrappedRotateArray.size();
			}
		}
		
		return result;
	}
	/**
	 * Fills result with 0, then each step between neighbouring readings, shifted by 360 when
	 * larger than 180 so it goes the short way; preNum stays 0, so setRotate does the summing.
	 */
	private void angleNormalize(ArrayList<Float> result) {
		synchronized(nextRotateArray) {
			result.clear();
			result.ensureCapacity(nextRotateArray.size());
			float num = 0;
			float preNum = 0;
			result.add(preNum);
			for(int i=0; i<nextRotateArray.size()-1; i++) {
				float num1 = nextRotateArray.get(i);
				float num2 = nextRotateArray.get(i+1);

				float distance = num2-num1;
				float distanceABS = Math.abs(distance);
				float distance2 = distance;
				if (180 < distanceABS) {
					if (distance < 0) {
						distance2 = distance2 + 360;
					}
					if (0 < distance) {
						distance2 = distance2 - 360;
					}
				}

				num = preNum+distance2;
				result.add(num);
			} 
		}
	}
	/**
	 * -90 becomes 270 and 370 becomes 10; both 360 and -360 come out as 360.
	 */
	public float rounding(float angle) {
		float result = angle;
		
		if (result < 0) {
			result = (result % 360) + 360;
		}
		if (360 < result) { 
			result = result % 360;
		}
		
		return result;
	}

	public void clear() {
		synchronized(nextRotateArray) {
			nextRotateArray.clear();
			rotateDiffArray.clear();
			unwrappedRotateArray.clear();
			nextRotate = 0;
		}
	}
	
	public void debug_trace() {
		synchronized(nextRotateArray) {
			System.out.print("生角度：");
			for(float f : nextRotateArray) {
				System.out.print(String.format(",%4d", (int)f));
			}
			System.out.println("");
	
			System.out.print("正規化：");
			for(float f : unwrappedRotateArray) {
				System.out.print(String.format(",%4d", (int)f));
			}
			System.out.println("");
		}
	}

}
