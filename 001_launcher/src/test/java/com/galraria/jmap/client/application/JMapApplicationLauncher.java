package com.galraria.jmap.client.application;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Test-only application that the launcher starts: writes its arguments to args.txt and its JVM
 * options to jvm.txt, one a line, in its working directory.
 */
public class JMapApplicationLauncher
{
	public static void main(String[] args) throws Exception {
		// The paths are relative, so both files land in the working directory the launcher gave
		// the process. The tests read them from the application home.
		Files.write(Path.of("jvm.txt"), ManagementFactory.getRuntimeMXBean().getInputArguments());
		Files.write(Path.of("args.txt"), List.of(args));
	}
}
