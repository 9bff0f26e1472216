/*
 * Updates an app project in place for one build environment picked on standard input. main loads a
 * UTF-8 properties file from the working directory and calls run. run resolves the environment's
 * package id, app name, module config expression and a version from doc/changelog.txt into
 * instance fields, then hands them to three updaters in turn. Each updater reads a target file
 * into a buffer line by line, replaces matching lines and overwrites the file. Most failures print
 * to stderr and end the process with exit code -1.
 */
package com.melvaren.nems.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

public class Application {
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static String userDir = System.getProperty("user.dir");
	/**
	 * Loaded once by main; holds the "cfgs" list, the per-environment keys and the "path.*" target
	 * paths.
	 */
	private Properties cfg;
	/**
	 * Set by run before any updater runs; the updaters only read these four fields, so they must
	 * not be called before run has filled them.
	 */
	private String packageId;
	private String appName;
	private String appModuleTsCfg;
	private String version;

	public static void log(String message) {
		System.out.println(message);
	}

	public static void error(String message) {
		System.err.println(message);
	}

	public static void error(String message, Exception e) {
		System.err.println(message);
		e.printStackTrace();
	}

	public static void main(String[] args) {
		log("**********************************************************");
		log("start update project ...");
		log("user.dir : " + userDir);

		// The properties file is looked up only in the working directory, not next to the jar.
		File prop = new File(userDir + FILE_SEPARATOR + "nems-app-builder.properties");
		if (!prop.exists()) {
			error("nems-app-builder.properties not exists!");
			System.exit(-1);
		}

		Properties cfg = new Properties();
		// Reading through a UTF-8 reader keeps non-ASCII values intact, whereas
		// Properties.load(InputStream) would decode ISO-8859-1.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(prop), "UTF-8")) {
			cfg.load(reader);
		} catch (IOException e) {
			error("read nems-app-builder.properties failed!", e);
			System.exit(-1);
		}

		Application app = new Application(cfg);
		try {
			app.run();
		} catch (Exception e) {
			error("build nems-app failed!", e);
			System.exit(-1);
		}
	}

	public Application(Properties cfg) {
		this.cfg = cfg;
	}

	/**
	 * The steps run in a fixed order: choose the environment, resolve values, then rewrite
	 * config.xml, the module file and the activity files; a failure part way leaves earlier files
	 * already rewritten.
	 */
	private void run() throws Exception {
		String env = chooseBuilderEnv();
		if (env == null) {
			return;
		}

		log("**********************************************************");

		// Keys are prefixed with the chosen name, so environment "prod" reads "prod.package-id",
		// "prod.app-name" and "prod.app-module-ts".
		packageId = cfg.getProperty(env + ".package-id");
		appName = cfg.getProperty(env + ".app-name");
		appModuleTsCfg = cfg.getProperty(env + ".app-module-ts");
		// For example, changelog version "1.2.0" and env "prod" give "1.2.0-prod". If no [version]
		// line exists getVersion ends the process.
		version = getVersion() + "-" + env;

		log("package-id:\t\t" + packageId);
		log("app-name:\t\t" + appName);
		log("app-module-ts-cfg:\t" + appModuleTsCfg);
		log("version:\t\t" + version);

		log("**********************************************************");
		updateConfigXml();

		log("**********************************************************");
		updateAppModuleTs();

		log("**********************************************************");
		updatePlayViewActivityJava();

		log("**********************************************************");
		log("update project success!");
		log("");
	}

	/**
	 * cfgs holds comma-separated name:label pairs, e.g. "dev:Development,prod:Production" offers
	 * dev and prod; a token without exactly one colon is skipped, and spaces are kept, so "dev:a,
	 * prod:b" registers " prod".
	 */
	private String chooseBuilderEnv() throws UnsupportedEncodingException {
		String cfgs = cfg.getProperty("cfgs");
		if (cfgs == null) {
			error("can't find cfgs value in properies file!");
			System.exit(-1);
		}

		String[] cfgsArray = cfgs.split(",");
		Set<String> envs = new HashSet<String>();

		log("App build environments:");
		for (String token : cfgsArray) {
			String[] values = token.split(":");
			if (values == null || values.length != 2) {
				continue;
			}
			log("\t" + values[0] + "\t:\t" + values[1]);
			envs.add(values[0]);
		}

		log("Please choose build environment: ");
		// Closing the Scanner also closes System.in, so standard input can be read only once per
		// run.
		Scanner sc = new Scanner(System.in);
		String cmd = sc.nextLine();
		sc.close();

		// The typed line must equal a registered name exactly; anything else ends the process with
		// status 0, so the null return is never reached.
		if (envs.contains(cmd)) {
			return cmd;
		}
		System.exit(0);
		return null;
	}

	/**
	 * Scans every line and keeps the last one starting with "[version]", so "[version] 1.2.0" then
	 * "[version] 1.3.0" gives "1.3.0"; the file is read in the platform default charset.
	 */
	private String getVersion() {
		BufferedReader br = null;
		String version = null;
		try {
			File file = new File(userDir + FILE_SEPARATOR + "doc" + FILE_SEPARATOR + "changelog.txt");
			if (!file.exists()) {
				throw new RuntimeException("can't find changelog.txt!");
			}

			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[version]")) {
					version = line.replace("[version]", "").trim();
				}
			}
			if (version == null) {
				throw new RuntimeException("can't find [version] line in changelog.txt!");
			}

			br.close();
		} catch (Exception e) {
			error("read version from changelog.txt failed!", e);
			System.exit(-1);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					error("close BufferedReader for changelog.txt failed!", e);
				}
			}
		}
		return version;
	}

	/**
	 * Rewrites the id and version attributes on the line starting with "<widget " and replaces any
	 * line holding both name tags with a new name line.
	 */
	private void updateConfigXml() {
		String path = cfg.getProperty("path.config-xml");
		if (path == null || path.length() == 0) {
			error("config path.config-xml is empty!");
			System.exit(-1);
		}

		log("update " + path + " ...");
		BufferedReader br = null;
		PrintWriter pw = null;
		try {
			File file = new File(path);
			if (!file.exists()) {
				error("file " + path + " not exists!");
			}

			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line = null;
			StringBuffer buf = new StringBuffer();
			while ((line = br.readLine()) != null) {
				if (line.trim().startsWith("<widget ")) {
					String newLine = null;
					int idx1 = line.indexOf("id=");
					if (idx1 == -1) {
						throw new RuntimeException("can't find id property in <widget> in config.xml");
					}

					// Skips the four characters of id=" so idx1 lands on the value's first
					// character; with <widget id="a.b" version="1"> the prefix keeps up to the
					// opening quote and idx2 points at the closing quote.
					idx1 = idx1 + 4;
					int idx2 = line.indexOf('"', idx1);
					if (idx2 == -1) {
						throw new RuntimeException("can't close \" for id property in <widget> in config.xml");
					}

					newLine = line.substring(0, idx1) + packageId + line.substring(idx2);

					// Searches the already rewritten line, so the id offsets from above are not
					// reused.
					idx1 = newLine.indexOf("version=");
					if (idx1 == -1) {
						throw new RuntimeException("can't find version property in <widget> in config.xml");
					}

					// Skips the nine characters of version=", then splices in the resolved version
					// between the quotes.
					idx1 = idx1 + 9;
					idx2 = newLine.indexOf('"', idx1);
					if (idx2 == -1) {
						throw new RuntimeException("can't close \" for version property in <widget> in config.xml");
					}
					newLine = newLine.substring(0, idx1) + version + newLine.substring(idx2);
					buf.append(newLine);

					log("  replace: " + line);
					log("  to:      " + newLine);
				} else if (line.contains("<name>") && line.contains("</name>")) {
					// The whole line is replaced with a four-space indented element, so any other
					// text on that line is dropped.
					String newLine = "    <name>" + appName + "</name>";
					buf.append(newLine);
					log("  replace: " + line);
					log("  to:      " + newLine);
				} else {
					buf.append(line);
				}
				// The platform separator is appended after every line, so original line endings
				// are normalized and the file always ends with a separator.
				buf.append(LINE_SEPARATOR);
			}

			br.close();
			// Nulling the reader stops the finally block from closing it twice, and it is closed
			// before the same file is reopened for writing.
			br = null;

			// FileOutputStream truncates the file, so the buffer must already hold the complete
			// new content.
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			pw.write(buf.toString().toCharArray());
			pw.flush();
			// PrintWriter keeps write errors to itself, so a failed write is only seen here.
			if (pw.checkError()) {
				throw new IOException("write " + path + " failed!");
			}
		} catch (Exception e) {
			error("update " + path + " failed!", e);
			System.exit(-1);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					error("close BufferedReader for " + path + " failed!", e);
				}
			}
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * Replaces every line containing "provide: APP_CONFIG" that has no "//" anywhere, so
	 * commented-out providers stay as they are.
	 */
	private void updateAppModuleTs() {
		String path = cfg.getProperty("path.app-module-ts");
		if (path == null || path.length() == 0) {
			error("config path.app-module-ts is empty!");
			System.exit(-1);
		}

		log("update " + path + " ...");
		BufferedReader br = null;
		PrintWriter pw = null;
		try {
			File file = new File(path);
			if (!file.exists()) {
				error("file " + path + " not exists!");
			}

			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line = null;
			StringBuffer buf = new StringBuffer();
			while ((line = br.readLine()) != null) {
				if (line.contains("provide: APP_CONFIG") && !line.contains("//")) {
					String newLine = "        { provide: APP_CONFIG, useValue: " + appModuleTsCfg + " },";
					buf.append(newLine);
					log("  replace: " + line);
					log("  to:      " + newLine);
				} else {
					buf.append(line);
				}
				buf.append(LINE_SEPARATOR);
			}

			br.close();
			br = null;

			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			pw.write(buf.toString().toCharArray());
			pw.flush();
			// PrintWriter keeps write errors to itself, so a failed write is only seen here.
			if (pw.checkError()) {
				throw new IOException("write " + path + " failed!");
			}
		} catch (Exception e) {
			error("update " + path + " failed!", e);
			System.exit(-1);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					error("close BufferedReader for " + path + " failed!", e);
				}
			}
			if (pw != null) {
				pw.close();
			}
		}
	}

	private void updatePlayViewActivityJava() {
		String path = cfg.getProperty("path.play-view-activity-java");
		if (path == null || path.length() == 0) {
			error("config path.play-view-activity-java is empty!");
			System.exit(-1);
		}

		// Takes a comma-separated list and updates each entry; empty entries are skipped, so
		// "a.java,,b.java" updates two files.
		String[] paths = path.split(",");
		if (paths == null) {
			error("config path.play-view-activity-java is empty!");
			System.exit(-1);
		}

		for (String p : paths) {
			if (p == null || p.length() == 0) {
				continue;
			}
			updatePlayViewActivityJava(p);
		}
	}

	/**
	 * Replaces every line that starts with "import " and ends with ".R;" with the package's R
	 * import, e.g. packageId "com.x.app" gives "import com.x.app.R;"; indented imports do not
	 * match because the line is not trimmed.
	 */
	private void updatePlayViewActivityJava(String path) {
		log("update " + path + " ...");
		BufferedReader br = null;
		PrintWriter pw = null;
		try {
			File file = new File(path);
			// A missing file is only logged here; opening it below then throws, and the catch ends
			// the process.
			if (!file.exists()) {
				error("file " + path + " not exists!");
			}

			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line = null;
			StringBuffer buf = new StringBuffer();
			while ((line = br.readLine()) != null) {
				if (line.startsWith("import ") && line.endsWith(".R;")) {
					String newLine = "import " + packageId + ".R;";
					buf.append(newLine);
					log("  replace: " + line);
					log("  to:      " + newLine);
				} else {
					buf.append(line);
				}
				buf.append(LINE_SEPARATOR);
			}

			br.close();
			br = null;

			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			pw.write(buf.toString().toCharArray());
			pw.flush();
			// PrintWriter keeps write errors to itself, so a failed write is only seen here.
			if (pw.checkError()) {
				throw new IOException("write " + path + " failed!");
			}
		} catch (Exception e) {
			error("update " + path + " failed!", e);
			System.exit(-1);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					error("close BufferedReader for " + path + " failed!", e);
				}
			}
			if (pw != null) {
				pw.close();
			}
		}
	}
}
