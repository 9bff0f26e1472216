/*
 * End-to-end tests that build a small app project in a temporary directory, start Application in a
 * separate JVM inside it, and feed an environment key on standard input. Each test first calls
 * project to lay down the properties, changelog and source files, then run to start the tool and
 * wait for it. The tests then compare the rewritten files, or the whole tree's contents, or the
 * exit status and standard error.
 */
package com.melvaren.nems.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool as its users do: a separate java process started in a made app project, with the
 * environment key on its standard input.
 */
class ApplicationTest {
	@TempDir
	Path tmp;

	private static final String[] CONFIG_XML = {
			"<?xml version='1.0' encoding='utf-8'?>",
			"<widget id=\"com.old\" version=\"0.0.1\" xmlns=\"http://www.w3.org/ns/widgets\">",
			"    <name>Old</name>",
			"</widget>" };
	/**
	 * Only the uncommented provider line is expected to change; the commented copy keeps
	 * DEV_CONFIG.
	 */
	private static final String[] APP_MODULE_TS = {
			"    providers: [",
			"        // { provide: APP_CONFIG, useValue: DEV_CONFIG },",
			"        { provide: APP_CONFIG, useValue: DEV_CONFIG },",
			"    ]" };
	private static final String[] ACTIVITY_JAVA = { "package demo;", "import com.old.R;" };

	/** Writes a complete app project with environments dev and prod into dir. */
	private static Path project(Path dir) throws Exception {
		// The prod values differ from the old ones in config.xml and the sources, so any rewrite
		// shows up in the assertions.
		write(dir.resolve("nems-app-builder.properties"),
				"cfgs=dev:Development,prod:Production",
				"dev.package-id=com.example.dev",
				"dev.app-name=Dev",
				"dev.app-module-ts=DEV_CONFIG",
				"prod.package-id=com.example.app",
				"prod.app-name=Démo App",
				"prod.app-module-ts=PROD_CONFIG",
				"path.config-xml=config.xml",
				"path.app-module-ts=src/app/app.module.ts",
				"path.play-view-activity-java=a/PlayViewActivity.java,,b/PlayViewActivity.java");
		// The first test expects the version 1.1.0-prod, which is the last version header here
		// joined to the chosen key.
		write(dir.resolve("doc/changelog.txt"), "[version] 1.0.0", "- first", "[version] 1.1.0", "- second");
		write(dir.resolve("config.xml"), CONFIG_XML);
		write(dir.resolve("src/app/app.module.ts"), APP_MODULE_TS);
		write(dir.resolve("a/PlayViewActivity.java"), ACTIVITY_JAVA);
		write(dir.resolve("b/PlayViewActivity.java"), ACTIVITY_JAVA);
		return dir;
	}

	private static void write(Path file, String... lines) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, List.of(lines), UTF_8);
	}

	/** Starts the tool in dir with input as its standard input; returns its exit status. */
	private int run(Path dir, String input, StringBuilder stderr) throws Exception {
		// Input goes through a file rather than a pipe, so the child gets it and then end of input
		// without a writer thread.
		Path in = Files.createTempFile(tmp, "stdin", ".txt");
		Files.writeString(in, input);
		// The child runs the same java binary and class path as the test JVM, so it loads the
		// classes just built.
		Process process = new ProcessBuilder(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Application.class.getName())
				.directory(dir.toFile())
				.redirectInput(in.toFile())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start();
		// Reading standard error to its end before waitFor, with output discarded, keeps the child
		// from blocking on a full pipe.
		stderr.append(new String(process.getErrorStream().readAllBytes(), UTF_8));
		return process.waitFor();
	}

	private static Map<Path, String> contents(Path dir) throws Exception {
		// A TreeMap with file paths as keys and their text as values lets the map from before the
		// run be compared with the map from after it.
		Map<Path, String> files = new TreeMap<>();
		try (Stream<Path> paths = Files.walk(dir)) {
			// Casting the iterator method reference to Iterable lets a for-each loop walk the
			// stream while the try block closes it.
			for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				files.put(p, Files.readString(p, UTF_8));
			}
		}
		return files;
	}

	@Test
	void rewritesEveryFileForTheChosenEnvironment() throws Exception {
		Path dir = project(tmp.resolve("app"));

		assertEquals(0, run(dir, "prod\n", new StringBuilder()));

		assertEquals(List.of(
				"<?xml version='1.0' encoding='utf-8'?>",
				"<widget id=\"com.example.app\" version=\"1.1.0-prod\" xmlns=\"http://www.w3.org/ns/widgets\">",
				"    <name>Démo App</name>",
				"</widget>"), Files.readAllLines(dir.resolve("config.xml"), UTF_8));
		assertEquals(List.of(
				"    providers: [",
				"        // { provide: APP_CONFIG, useValue: DEV_CONFIG },",
				"        { provide: APP_CONFIG, useValue: PROD_CONFIG },",
				"    ]"), Files.readAllLines(dir.resolve("src/app/app.module.ts"), UTF_8));
		for (String activity : List.of("a/PlayViewActivity.java", "b/PlayViewActivity.java")) {
			assertEquals(List.of("package demo;", "import com.example.app.R;"),
					Files.readAllLines(dir.resolve(activity), UTF_8));
		}
	}

	@Test
	void unknownEnvironmentChangesNothing() throws Exception {
		Path dir = project(tmp.resolve("app"));
		Map<Path, String> before = contents(dir);

		// Prod differs from the key prod only in case, yet the tool is still expected to exit with
		// status 0 and to leave every file unchanged.
		assertEquals(0, run(dir, "Prod\n", new StringBuilder()));

		assertEquals(before, contents(dir));
	}

	@Test
	void errorsEndWithStatusMinusOne() throws Exception {
		Path noProperties = tmp.resolve("no-properties");
		Files.createDirectories(noProperties);

		Path noCfgs = project(tmp.resolve("no-cfgs"));
		// Overwriting the properties file drops the cfgs entry but keeps the other files in place.
		write(noCfgs.resolve("nems-app-builder.properties"), "path.config-xml=config.xml");

		Path noChangelog = project(tmp.resolve("no-changelog"));
		Files.delete(noChangelog.resolve("doc/changelog.txt"));

		Path missingConfig = project(tmp.resolve("missing-config"));
		Files.delete(missingConfig.resolve("config.xml"));

		Path widgetWithoutId = project(tmp.resolve("widget-without-id"));
		write(widgetWithoutId.resolve("config.xml"), "<widget version=\"0.0.1\">", "</widget>");

		Map<Path, String> expected = Map.of(
				noProperties, "nems-app-builder.properties not exists!",
				noCfgs, "can't find cfgs value in properies file!",
				noChangelog, "read version from changelog.txt failed!",
				missingConfig, "file config.xml not exists!",
				widgetWithoutId, "can't find id property in <widget> in config.xml");
		for (Map.Entry<Path, String> error : expected.entrySet()) {
			StringBuilder stderr = new StringBuilder();
			// Exit status -1 reads back as 255 where the operating system keeps only its low eight
			// bits; the expected message labels any failure.
			assertEquals(255, run(error.getKey(), "prod\n", stderr), error.getValue());
			assertTrue(stderr.toString().contains(error.getValue()), stderr.toString());
		}
	}
}
