package eu.velvevo.modeling.util;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

public class Math {

	/**
	 * This is Math class. Manage coordinates list to get corner coordinates, shift coordinates list and check list.
	 */

	/**
	 * Return a string of right and bottom coordinates
	 * 
	 * @param pCoords A list of coordinates, separated by chosen separator
	 * @return The right and bottom corner
	 */
	public static String coordsMax(String pCoords) {
		return coordsMax(pCoords, ",");
	}

	/**
	 * Return a string of right and bottom coordinates
	 * 
	 * @param pCoords A list of coordinates, separated by chosen separator
	 * @return The right and bottom corner
	 */
	public static String coordsMax(String pCoords, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		try {
			// pDelim is a regular expression for String.split, so a delimiter such as "." or "|"
			// needs escaping.
			String[] vCoords = pCoords.split(pDelim);
			// The list is read as x,y pairs starting at index 0; fewer than two values raises
			// ArrayIndexOutOfBoundsException, which the IllegalArgumentException handler does not
			// catch.
			float vMaxX = Float.parseFloat(vCoords[0]);
			float vMaxY = Float.parseFloat(vCoords[1]);

			// The bound length - 1 ignores a trailing unpaired value, so "1,2,5,3,9" gives
			// "5.0,3.0".
			for (int i = 2; i < (vCoords.length - 1); i = i + 2) {
				vMaxX = java.lang.Math.max(vMaxX, Float.parseFloat(vCoords[i]));
				vMaxY = java.lang.Math.max(vMaxY, Float.parseFloat(vCoords[i + 1]));
			}
			return Float.toString(vMaxX) + pDelim + Float.toString(vMaxY);
		}
		catch (IllegalArgumentException e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Return a string of left and top coordinates
	 * 
	 * @param pCoords A list of coordinates, separated by chosen separator
	 * @return The left and top corner
	 */
	public static String coordsMin(String pCoords) {
		return coordsMin(pCoords, ",");
	}

	/**
	 * Return a string of left and top coordinates
	 * 
	 * @param pCoords A list of coordinates, separated by chosen separator
	 * @param pDelim The delimiter between two numbers
	 * @return The left and top corner
	 */
	public static String coordsMin(String pCoords, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		try {
			String[] vCoords = pCoords.split(pDelim);
			float vMaxX = Float.parseFloat(vCoords[0]);
			float vMaxY = Float.parseFloat(vCoords[1]);

			// This follows the same pairing rule as coordsMax; "4,8,1,9" gives "1.0,8.0".
			for (int i = 2; i < (vCoords.length - 1); i = i + 2) {
				vMaxX = java.lang.Math.min(vMaxX, Float.parseFloat(vCoords[i]));
				vMaxY = java.lang.Math.min(vMaxY, Float.parseFloat(vCoords[i + 1]));
			}
			return Float.toString(vMaxX) + pDelim + Float.toString(vMaxY);
		}
		catch (IllegalArgumentException e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Add a number to all coordinates in the list
	 * 
	 * @param pCoords : A list of coordinates, separated by chosen separator
	 * @param pNumber : the number to add
	 * @return a list of coordinates with pNumber added to all x and y coordinates
	 */
	public static String coordsAdd(String pCoords, String pNumber) {
		return coordsAdd(pCoords, pNumber, ",");
	}

	/**
	 * Add a number to all coordinates in the list
	 * 
	 * @param pCoords : A list of coordinates, separated by chosen separator
	 * @param pNumber : the number to add
	 * @param pDelim : The delimiter between two numbers
	 * @return a list of coordinates with pNumber added to all x and y coordinates
	 */
	public static String coordsAdd(String pCoords, String pNumber, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		try {
			String[] vCoords = pCoords.split(pDelim);
			// pNumber is added to every value, x and y alike; a null pNumber throws
			// NullPointerException, which is not caught here.
			float vNumber = Float.valueOf(pNumber);

			for (int i = 0; i < vCoords.length; i++) {
				float vNewVal = Float.parseFloat(vCoords[i]) + vNumber;
				vCoords[i] = Float.toString(vNewVal);
			}
			return arrayToString(vCoords, pDelim);
		}
		catch (IllegalArgumentException e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Round all numbers in the list of coordinates
	 * 
	 * @param pCoords : the list of coordinates, separated by chosen separator
	 * @return a rounded list of coordinates
	 */
	public static String coordsRound(String pCoords) {
		return coordsRound(pCoords, ",");
	}

	/**
	 * Round all numbers in the list of coordinates
	 * 
	 * @param pCoords : the list of coordinates, separated by chosen separator
	 * @return a rounded list of coordinates
	 */
	public static String coordsRound(String pCoords, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		try {
			String[] vCoords = pCoords.split(pDelim);
			for (int i = 0; i < vCoords.length; i++) {
				// Math.round on a float yields an int, widened to long here; halves round up, so
				// "-1.5" becomes "-1" and "2.5" becomes "3".
				vCoords[i] = Long.toString(java.lang.Math.round(Float.parseFloat(vCoords[i])));
			}
			return arrayToString(vCoords, pDelim);
		}
		catch (IllegalArgumentException e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Multiply all coordinates of the list with a number
	 * 
	 * @param pCoords : the list of coordinates
	 * @param pRatio : the multiplicating number
	 * @return The list of coordinates * pRatio
	 */
	public static String coordsRatio(String pCoords, String pRatio) {
		return coordsRatio(pCoords, pRatio, ",");
	}

	/**
	 * Multiply all coordinates of the list with a number
	 * 
	 * @param pCoords : the list of coordinates
	 * @param pRatio : the multiplicating number
	 * @return The list of coordinates * pRatio
	 */
	public static String coordsRatio(String pCoords, String pRatio, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		try {
			String[] vCoords = pCoords.split(pDelim);
			// A null pRatio throws NullPointerException, which is not caught here.
			float vRatio = Float.valueOf(pRatio);

			for (int i = 0; i < vCoords.length; i++) {
				float vNewVal = Float.parseFloat(vCoords[i]) * vRatio;
				vCoords[i] = Float.toString(vNewVal);
			}
			return arrayToString(vCoords, pDelim);
		}
		catch (IllegalArgumentException e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Return the dimensions of the rectangle including the entire coordinates list
	 * 
	 * @param pCoords : the list of coordinates
	 * @return the dimensions of a rectangle including the entire list of coordinates
	 */
	public static String coordsDims(String pCoords) {
		return coordsDims(pCoords, ",");
	}

	/**
	 * Return the dimensions of the rectangle including the entire coordinates list
	 * 
	 * @param pCoords : the list of coordinates
	 * @return the dimensions of a rectangle including the entire list of coordinates
	 */
	public static String coordsDims(String pCoords, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		String[] vCoords = pCoords.split(pDelim);
		// One or two values (a point) give "". This test runs outside the try block, so split
		// errors are not logged.
		if (vCoords.length < 3)
			return "";
		try {
			float vWidth, vHeight;
			// Three values are read as a circle x,y,radius, so the box side is twice the radius:
			// "0,0,5" gives "10.0,10.0".
			if (vCoords.length == 3) {
				vWidth = Float.valueOf(vCoords[2]) * 2;
				vHeight = vWidth;
			}
			else {
				// Other lengths use the bounding box of the pairs; "0,0,4,3" gives "4.0,3.0".
				String[] vMax = coordsMax(pCoords, pDelim).split(pDelim);
				String[] vMin = coordsMin(pCoords, pDelim).split(pDelim);

				vWidth = Float.valueOf(vMax[0]) - Float.valueOf(vMin[0]);
				vHeight = Float.valueOf(vMax[1]) - Float.valueOf(vMin[1]);
			}
			return String.valueOf(vWidth) + pDelim + String.valueOf(vHeight);
		}
		catch (Exception e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Return the top left corner coordinates
	 * 
	 * @param pCoords : the list of coordinates
	 * @return the top left corner coordinates
	 */
	public static String coordsTopLeft(String pCoords) {
		return coordsTopLeft(pCoords, ",");
	}

	/**
	 * Return the top left corner coordinates
	 * 
	 * @param pCoords : the list of coordinates
	 * @param pDelim : The delimiter between two numbers
	 * @return the top left corner coordinates
	 */
	public static String coordsTopLeft(String pCoords, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		try {
			String[] vCoords = pCoords.split(pDelim);
			// Two values are a point and are returned unchanged, with the original text
			// formatting.
			if (vCoords.length == 2)
				return pCoords;
			else if (vCoords.length == 3) {
				float vX = Float.parseFloat(vCoords[0]);
				float vY = Float.parseFloat(vCoords[1]);
				// Three values are x,y,radius; the corner is the centre shifted by the radius on
				// both axes.
				float vRad = Float.parseFloat(vCoords[2]);
				return String.valueOf(vX - vRad) + pDelim + String.valueOf(vY - vRad);
			}

			else if (vCoords.length == 4) {
				// Four values are read as a rectangle x1,y1,x2,y2 given in that order, and the
				// text is returned unparsed.
				return vCoords[0] + pDelim + vCoords[1];
			}
			else
				return coordsMin(pCoords, pDelim);
		}
		catch (Exception e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Return the bottom right corner coordinates
	 * 
	 * @param pCoords : the list of coordinates
	 * @return the bottom right corner coordinates
	 */
	public static String coordsBottomRight(String pCoords) {
		return coordsBottomRight(pCoords, ",");
	}

	/**
	 * Return the bottom right corner coordinates
	 * 
	 * @param pCoords : the list of coordinates
	 * @param pDelim : The delimiter between two numbers
	 * @return the bottom right corner coordinates
	 */
	public static String coordsBottomRight(String pCoords, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		try {
			String[] vCoords = pCoords.split(pDelim);
			if (vCoords.length == 2)
				return pCoords;
			else if (vCoords.length == 3) {
				float vX = Float.parseFloat(vCoords[0]);
				float vY = Float.parseFloat(vCoords[1]);
				float vRad = Float.parseFloat(vCoords[2]);
				return String.valueOf(vX + vRad) + pDelim + String.valueOf(vY + vRad);
			}

			else if (vCoords.length == 4) {
				// This is the second corner of a four-value rectangle, which is not reordered, so
				// a reversed rectangle gives its first corner.
				return vCoords[2] + pDelim + vCoords[3];
			}
			else
				return coordsMax(pCoords, pDelim);
		}
		catch (Exception e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Return the top right corner coordinates
	 * 
	 * @param pCoords : the list of coordinates
	 * @return the top right corner coordinates
	 */
	public static String coordsTopRight(String pCoords) {
		return coordsTopRight(pCoords, ",");
	}

	/**
	 * Return the top right corner coordinates
	 * 
	 * @param pCoords : the list of coordinates
	 * @param pDelim : The delimiter between two numbers
	 * @return the top right corner coordinates
	 */
	public static String coordsTopRight(String pCoords, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		try {
			String[] vCoords = pCoords.split(pDelim);
			if (vCoords.length == 2)
				return pCoords;
			else if (vCoords.length == 3) {
				float vX = Float.parseFloat(vCoords[0]);
				float vY = Float.parseFloat(vCoords[1]);
				float vRad = Float.parseFloat(vCoords[2]);
				return String.valueOf(vX + vRad) + pDelim + String.valueOf(vY - vRad);
			}

			else if (vCoords.length == 4) {
				// The top-right corner mixes the second x with the first y, so "0,0,4,3" gives
				// "4,0".
				return vCoords[2] + pDelim + vCoords[1];
			}
			else
				return coordsMax(pCoords, pDelim).split(pDelim)[0] + pDelim + coordsMin(pCoords, pDelim).split(pDelim)[1];
		}
		catch (Exception e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Return the bottom left corner coordinates
	 * 
	 * @param pCoords : the list of coordinates
	 * @return the bottom left corner coordinates
	 */
	public static String coordsBottomLeft(String pCoords) {
		return coordsBottomLeft(pCoords, ",");
	}

	/**
	 * Return the bottom left corner coordinates
	 * 
	 * @param pCoords : the list of coordinates
	 * @param pDelim : The delimiter between two numbers
	 * @return the bottom left corner coordinates
	 */
	public static String coordsBottomLeft(String pCoords, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		try {
			String[] vCoords = pCoords.split(pDelim);
			if (vCoords.length == 2)
				return pCoords;
			else if (vCoords.length == 3) {
				float vX = Float.parseFloat(vCoords[0]);
				float vY = Float.parseFloat(vCoords[1]);
				float vRad = Float.parseFloat(vCoords[2]);
				return String.valueOf(vX - vRad) + pDelim + String.valueOf(vY + vRad);
			}

			else if (vCoords.length == 4) {
				// The bottom-left corner mixes the first x with the second y.
				return vCoords[0] + pDelim + vCoords[3];
			}
			else
				return coordsMin(pCoords, pDelim).split(pDelim)[0] + pDelim + coordsMax(pCoords, pDelim).split(pDelim)[1];
		}
		catch (Exception e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Return the centroid coordinates
	 * 
	 * @param pCoords : the list of coordinates
	 * @return the centroid coordinates of a rectangle, a polygon or the center if the area is a point or an ellipse
	 */
	public static String coordsCentroid(String pCoords) {
		return coordsCentroid(pCoords, ",");
	}

	/**
	 * Return the centroid coordinates
	 * 
	 * @param pCoords : the list of coordinates
	 * @param pDelim : the delimiter between two numbers
	 * @return the centroid coordinates of a rectangle, a polygon or the center if the area is a point or an ellipse
	 */
	public static String coordsCentroid(String pCoords, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		try {
			String[] vCoords = pCoords.split(pDelim);
			if (vCoords.length == 2)
				return pCoords;
			else if (vCoords.length == 3)
				return vCoords[0] + pDelim + vCoords[1];
			else if (vCoords.length == 4) {
				return centroidRect(vCoords, pDelim);
			}
			else
				return centroidPoly(vCoords, pDelim);
		}
		catch (Exception e) {
			LogMgr.publishTrace("Malformed coordinates list : %s", ILogMsg.LogType.Warning, pCoords);
			return "";
		}
	}

	/**
	 * Clamp every point of a list of coordinates into a rectangle
	 * 
	 * @param pCoords A list of coordinates, separated by chosen separator
	 * @param pBox : The rectangle described by two corners : A(xmin, ymin) and B(xmax, ymax)
	 * @return The cropped list of coordinates
	 */
	public static String coordsCrop(String pCoords, String pBox) {
		return coordsCrop(pCoords, pBox, ",");
	}

	/**
	 * Clamp every point of a list of coordinates into a rectangle
	 * 
	 * @param pCoords A list of coordinates, separated by chosen separator
	 * @param pBox : The rectangle described by two corners : A(xmin, ymin) and B(xmax, ymax)
	 * @param pDelim The delimiter between two numbers
	 * @return The cropped list of coordinates
	 */
	public static String coordsCrop(String pCoords, String pBox, String pDelim) {
		if (pCoords == null || pCoords.length() == 0)
			return "";
		if (pBox == null || pBox.length() == 0)
			return "";
		try {
			String[] vBox = pBox.split(pDelim);
			String[] vCoords = pCoords.split(pDelim);
			if (vCoords.length == 2) {
				return cropPoly(vCoords, vBox, pDelim);
			}
			else if (vCoords.length == 3) {
				// Circles are returned unchanged and are never clamped.
				return pCoords;
			}
			else
				return cropPoly(vCoords, vBox, pDelim);
		}
		catch (Exception e) {
			LogMgr.publishTrace("Malformed coordinates list : %s or box : %s", ILogMsg.LogType.Warning, pCoords, pBox);
			return "";
		}
	}

	private static String centroidRect(String[] pCoords, String pDelim) {
		float vCX = (Float.parseFloat(pCoords[0]) + Float.parseFloat(pCoords[2])) / 2;
		float vCY = (Float.parseFloat(pCoords[1]) + Float.parseFloat(pCoords[3])) / 2;
		return Float.toString(vCX) + pDelim + Float.toString(vCY);

	}

	private static String centroidPoly(String[] pCoords, String pDelim) {
		// One extra slot repeats the first vertex to close the polygon, so the shoelace loop also
		// covers the last edge.
		float[] vX = new float[(pCoords.length) / 2 + 1];
		float[] vY = new float[(pCoords.length) / 2 + 1];

		for (int i = 0; i < pCoords.length - 1; i = i + 2) {
			vX[i / 2] = Float.parseFloat(pCoords[i]);
			vY[i / 2] = Float.parseFloat(pCoords[i + 1]);
		}

		vX[vX.length - 1] = Float.parseFloat(pCoords[0]);
		vY[vX.length - 1] = Float.parseFloat(pCoords[1]);

		float vA = 0;
		float vCX = 0;
		float vCY = 0;

		for (int i = 0; i < (vX.length - 1); i++) {
			// This is the cross product of consecutive vertices; its sum is twice the signed area.
			// A clockwise order gives a negative area, but the quotients still yield the right
			// centroid.
			float vDC = (vX[i] * vY[i + 1] - vX[i + 1] * vY[i]);
			vA += vDC;
			vCX += (vX[i] + vX[i + 1]) * vDC;
			vCY += (vY[i] + vY[i + 1]) * vDC;
		}
		vA /= 2;
		// A zero area, from collinear or repeated points, divides by zero and gives NaN or
		// Infinity rather than an exception.
		vCX /= 6 * vA;
		vCY /= 6 * vA;
		return String.valueOf(vCX) + pDelim + String.valueOf(vCY);
	}

	private static String cropPoly(String[] pCoords, String[] pBox, String pDelim) {
		// A trailing unpaired value is dropped by the integer division.
		float[] vX = new float[pCoords.length / 2];
		float[] vY = new float[pCoords.length / 2];

		for (int i = 0; i < pCoords.length - 1; i = i + 2) {
			vX[i / 2] = Float.parseFloat(pCoords[i]);
			vY[i / 2] = Float.parseFloat(pCoords[i + 1]);
		}

		// The box must be xmin,ymin,xmax,ymax; with fewer than four values this throws, and the
		// caller logs the error and returns "".
		float vXmin = Float.parseFloat(pBox[0]);
		float vYmin = Float.parseFloat(pBox[1]);
		float vXmax = Float.parseFloat(pBox[2]);
		float vYmax = Float.parseFloat(pBox[3]);
		String[] vRes = new String[pCoords.length / 2];

		for (int i = 0; i < vX.length; i++) {
			// Each axis is clamped on its own, so the points move to the box edge instead of being
			// cut: "-1,5" in "0,0,4,4" becomes "0.0,4.0".
			if ((vX[i]) < vXmin)
				vX[i] = vXmin;
			else if ((vX[i]) > vXmax)
				vX[i] = vXmax;

			if ((vY[i]) < vYmin)
				vY[i] = vYmin;
			else if ((vY[i]) > vYmax)
				vY[i] = vYmax;
			vRes[i] = String.valueOf(vX[i]) + pDelim + String.valueOf(vY[i]);
		}
		return arrayToString(vRes, pDelim);
	}

	/**
	 * An empty array gives ""; the delimiter goes only between items, never at the end.
	 */
	private static String arrayToString(String[] pStr, String pDelim) {
		StringBuffer vRes = new StringBuffer();
		if (pStr.length > 0) {
			vRes.append(pStr[0]);
			for (int i = 1; i < pStr.length; i++) {
				vRes.append(pDelim);
				vRes.append(pStr[i]);
			}
		}
		return vRes.toString();
	}
}
