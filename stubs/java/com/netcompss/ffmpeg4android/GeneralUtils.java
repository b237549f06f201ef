// Stand-in for ffmpeg4android's GeneralUtils (netcompss ffmpeg4android library).
package com.netcompss.ffmpeg4android;

public class GeneralUtils {

	/** Splits a command line into its arguments at whitespace (callers pass no quotes). */
	public static String[] utilConvertToComplex(String command) {
		return command.trim().split("\\s+");
	}
}
