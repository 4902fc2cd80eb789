package com.ibm.jzos;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the z/OS library's ZFile, for machines without z/OS, with only the members that
 * DeployMVS calls. Data sets live in the folder that the environment variable MVS_DATASETS names:
 * a sequential data set is a file named by the data set name, a PDS or PDSE a folder of that name
 * with one file per member. Each allocation's request is kept, a line each, in allocations.txt in
 * that folder. A data set opened here is written in record mode, one line a record.
 */
public class ZFile {

	private static final String ALLOCATIONS = "allocations.txt";
	private static final List<String> KEPT_KEYWORDS = Arrays.asList("dsorg", "lrecl", "blksize", "recfm", "space",
			"tracks", "dsntype", "dir", "like");
	// A keyword, with its value when it has one, e.g. recfm(F,B), blksize() or tracks
	private static final Pattern KEYWORD = Pattern.compile("(\\w+)(\\(([^)]*)\\))?");
	private static final AtomicInteger ddNames = new AtomicInteger();

	private final OutputStream records;

	public ZFile(String name, String options) throws IOException {
		records = new BufferedOutputStream(new FileOutputStream(dataSet(name)));
	}

	public void write(byte[] record) throws IOException {
		records.write(record);
		records.write('\n');
	}

	public void close() throws IOException {
		records.close();
	}

	public static String getDefaultHLQ() {
		return System.getProperty("user.name").toUpperCase();
	}

	public static String allocDummyDDName() {
		return "SYS" + String.format("%05d", ddNames.incrementAndGet());
	}

	/**
	 * Takes a name in the //'DSN' form and gives DSN.
	 */
	public static String getFullyQualifiedDSN(String name) {
		return name.replaceAll("^//'|'$", "");
	}

	public static boolean dsExists(String name) {
		return dataSet(name).exists();
	}

	public static boolean exists(String name) {
		return dsExists(name);
	}

	/**
	 * An alloc request creates the data set that da() names: a folder when dir() is above 0 or
	 * like() names a folder, else an empty file. It fails when the data set is there already.
	 * Other requests, such as free, need nothing here.
	 */
	public static void bpxwdyn(String request) throws IOException {
		Matcher keyword = KEYWORD.matcher(request);
		if (!keyword.find() || !keyword.group(1).equalsIgnoreCase("alloc")) {
			return;
		}
		String dsn = null;
		boolean library = false;
		StringBuilder allocation = new StringBuilder();
		while (keyword.find()) {
			String name = keyword.group(1).toLowerCase();
			String value = keyword.group(3);
			if (name.equals("da")) {
				dsn = value;
			} else if (name.equals("dir")) {
				library = !value.isEmpty() && Integer.parseInt(value) > 0;
			} else if (name.equals("like")) {
				library = dataSet(value).isDirectory();
			}
			if (KEPT_KEYWORDS.contains(name)) {
				allocation.append(' ').append(name).append(value == null ? "" : "(" + value + ")");
			}
		}
		File dataSet = dataSet(dsn);
		dataSet.getParentFile().mkdirs();
		if (dataSet.exists() || !(library ? dataSet.mkdir() : dataSet.createNewFile())) {
			throw new IOException("bpxwdyn: data set " + dsn + " cannot be allocated new: " + request);
		}
		try (FileWriter allocations = new FileWriter(new File(dataSet.getParentFile(), ALLOCATIONS), true)) {
			allocations.write(dsn + allocation + "\n");
		}
	}

	private static File dataSet(String name) {
		return new File(System.getenv("MVS_DATASETS"), getFullyQualifiedDSN(name));
	}
}
