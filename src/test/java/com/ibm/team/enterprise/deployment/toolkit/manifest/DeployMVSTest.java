package com.ibm.team.enterprise.deployment.toolkit.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deploys small manifests through DeployMVS, with the z/OS stand-ins of stubs/ (Surefire sets
 * MVS_DATASETS and puts stubs/bin first on PATH), and checks the record data set, the temporary
 * data sets and the deploy script.
 */
class DeployMVSTest {

	private static final Path DATASETS = Paths.get(System.getenv("MVS_DATASETS"));

	@TempDir
	Path work;

	@BeforeAll
	static void emptyDataSets() throws IOException {
		// Targets left by an earlier run would count as existing data sets
		if (Files.exists(DATASETS)) {
			Files.walk(DATASETS).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	@Test
	void deploysPdsMembersAsText() throws Exception {
		write("A.COBOL/PROG1", "       PROGRAM-ID. PROG1.\n");
		write("A.COBOL/PROG2", "       PROGRAM-ID. PROG2.\n");
		List<String> records = deploy("<container name='A.COBOL' type='PDS' deployType='COBOL'>"
				+ "<resource name='PROG1' lastModifiedTimestamp='20261201100000'>"
				+ "<property name='lastModifiedUserid' value='JDOE'/></resource>"
				+ "<resource name='PROG2' lastModifiedTimestamp='20261202100000'/></container>", "A.COBOL", "DEV.COBOL");

		String temp = records.get(1).split(";")[2];
		assertEquals(Arrays.asList("DSNtype;Action;SrceDSN;TargDSN;PDSmem;DepType;MDate;MUser",
				"PDS;UPDATE;" + temp + ";DEV.COBOL;PROG1;TEXT;20261201100000;JDOE",
				"PDS;UPDATE;" + temp + ";DEV.COBOL;PROG2;TEXT;20261202100000;"), records);
		assertEquals("cp -T 'A.COBOL'/* \"//'" + temp + "'\"", script().get(1));
		assertEquals("       PROGRAM-ID. PROG2.", read(temp + "/PROG2").get(0));
	}

	@Test
	void givesEachContainerItsOwnTemporaryDataSet() throws Exception {
		// Enough small containers in a row that some fall within one millisecond
		StringBuilder containers = new StringBuilder();
		String[] sourcesAndTargets = new String[200];
		for (int i = 0; i < 100; i++) {
			write("K" + i + "/M" + i, "member " + i + "\n");
			// Targets that are there already leave little time between two temporary names
			Files.createDirectories(DATASETS.resolve("DEV.K" + i));
			containers.append("<container name='K" + i + "' type='PDS' deployType='COBOL'><resource name='M" + i + "'/></container>");
			sourcesAndTargets[2 * i] = "K" + i;
			sourcesAndTargets[2 * i + 1] = "DEV.K" + i;
		}
		List<String> records = deploy(containers.toString(), sourcesAndTargets);

		assertEquals(100, records.stream().skip(1).map(record -> record.split(";")[2]).distinct().count());
		for (int i = 0; i < 100; i++) {
			String temp = records.get(i + 1).split(";")[2];
			assertEquals(Arrays.asList("M" + i), Arrays.asList(DATASETS.resolve(temp).toFile().list()));
		}
	}

	/**
	 * Writes a file of the working directory, its folders included.
	 */
	private void write(String path, String text) throws IOException {
		Path file = work.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the mapper of source and target pairs and the manifest, in IBM-1047, of the given
	 * containers. Deploys them with the working directory given relative, as a caller may, and
	 * returns the record data set's records.
	 */
	private List<String> deploy(String containers, String... sourcesAndTargets) throws Exception {
		StringBuilder mapper = new StringBuilder("<mapper>");
		for (int i = 0; i < sourcesAndTargets.length; i += 2) {
			mapper.append("<map><sourceContainer name='" + sourcesAndTargets[i] + "'/><targetContainer name='"
					+ sourcesAndTargets[i + 1] + "'/></map>");
		}
		write("mapper.xml", mapper + "</mapper>");
		Files.write(work.resolve("manifest.xml"), ("<?xml version='1.0' encoding='IBM-1047'?>\n<manifest type='MANIFEST_SHIPLIST'>\n"
				+ containers.replace("><", ">\n<") + "\n</manifest>\n").getBytes("IBM-1047"));
		String workDir = Paths.get("").toAbsolutePath().relativize(work).toString();
		return read(new DeployMVS(work + "/manifest.xml", workDir, work + "/mapper.xml", "DEV").deployArtifacts());
	}

	private List<String> read(String dataSet) throws IOException {
		return Files.readAllLines(DATASETS.resolve(dataSet));
	}

	/**
	 * The deploy script's lines, with the working directory's path left out.
	 */
	private List<String> script() throws IOException {
		return Files.readAllLines(work.resolve("deploy_temp.sh")).stream()
				.map(line -> line.replaceFirst("'[^']*" + work.getFileName() + "/", "'")).collect(Collectors.toList());
	}
}
