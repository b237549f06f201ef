// Stand-in for ffmpeg4android's LoadJNI (netcompss ffmpeg4android library): runs the machine's
// ffmpeg instead of the bundled native one.
package com.netcompss.loader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadJNI {

	private static final String FFMPEG = "/usr/bin/ffmpeg";

	/**
	 * Runs the command (args[0] is "ffmpeg") with -y added when missing and waits for it; its
	 * output goes to workFolder/vk.log.
	 */
	public void run(String[] args, String workFolder, Context ctx)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(args));
		command.set(0, FFMPEG);
		if (!command.contains("-y")) {
			// -y lets ffmpeg overwrite an existing output file instead of prompting on stdin,
			// which would leave waitFor blocked.
			command.add(1, "-y");
		}
		File dir = new File(workFolder);
		dir.mkdirs();
		// Runs ffmpeg as a separate process, where the real class runs it in-process through its
		// JNI library.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "vk.log")).start();
		process.waitFor();
	}
}
