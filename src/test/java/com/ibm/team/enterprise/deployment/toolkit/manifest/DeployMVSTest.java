/*
 * Runs DeployMVS end to end against data sets kept as files and folders under the MVS_DATASETS
 * folder: each test writes its source data sets into a fresh working directory, and deploy()
 * writes a mapper and an IBM-1047 manifest, runs deployArtifacts() and reads back the record data
 * set it names. Temporary data set names are generated, so tests take them from the third field of
 * the records rather than predicting them. copies() checks the cp lines of the generated
 * deploy_temp.sh, and allocations() checks the requests that ZFile.bpxwdyn appends to
 * allocations.txt. The MVS_DATASETS folder is shared by every test, which is why it is emptied
 * once before all of them.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import org.junit.jupiter.api.Timeout;

/**
 * Deploys small manifests through DeployMVS, with the z/OS stand-ins of stubs/ (Surefire sets
 * MVS_DATASETS and puts stubs/bin first on PATH), and checks the record data set, the temporary
 * data sets and the deploy script.
 */
class DeployMVSTest {

	/**
	 * If MVS_DATASETS is unset, getenv gives null and Paths.get throws, so no test in the class
	 * can run.
	 */
	private static final Path DATASETS = Paths.get(System.getenv("MVS_DATASETS"));
	/**
	 * Eight semicolon-separated fields, so index 2 of a split record is the source data set, which
	 * is the temporary copy for updates.
	 */
	private static final String HEADER = "DSNtype;Action;SrceDSN;TargDSN;PDSmem;DepType;MDate;MUser";

	// The working directory, given relative as a caller may
	private final Path work;

	/**
	 * JUnit makes a new instance per test method by default, so each test gets its own directory
	 * under target.
	 */
	DeployMVSTest() throws IOException {
		work = Files.createTempDirectory(Paths.get("target"), "work");
	}

	@BeforeAll
	static void emptyDataSets() throws IOException {
		// Targets left by an earlier run would count as existing data sets
		if (Files.exists(DATASETS)) {
			// Reverse order deletes children before their folders, since deleting a non-empty
			// folder fails; the root folder goes too.
			Files.walk(DATASETS).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	@Test
	void deploysPdsMembersAsText() throws Exception {
		write("A.COBOL/PROG1", "       PROGRAM-ID. PROG1.\n");
		write("A.COBOL/PROG2", "       PROGRAM-ID. PROG2.\n");
		// PROG2 has no lastModifiedUserid property, so its record ends with an empty MUser field.
		List<String> records = deploy("<container name='A.COBOL' type='PDS' deployType='COBOL'>"
				+ "<resource name='PROG1' lastModifiedTimestamp='20261201100000'>"
				+ "<property name='lastModifiedUserid' value='JDOE'/></resource>"
				+ "<resource name='PROG2' lastModifiedTimestamp='20261202100000'/></container>", "A.COBOL", "DEV.COBOL");

		String temp = records.get(1).split(";")[2];
		assertEquals(Arrays.asList(HEADER,
				"PDS;UPDATE;" + temp + ";DEV.COBOL;PROG1;TEXT;20261201100000;JDOE",
				"PDS;UPDATE;" + temp + ";DEV.COBOL;PROG2;TEXT;20261202100000;"), records);
		// The container carries deployType, so all members go in one wildcard copy; COBOL maps to
		// text mode -T.
		assertEquals(Arrays.asList("cp -T 'A.COBOL'/* \"//'" + temp + "'\""), copies());
		// readAllLines drops the trailing newline written by write().
		assertEquals("       PROGRAM-ID. PROG2.", read(temp + "/PROG2").get(0));
	}

	@Test
	void choosesCopyModeByDeployTypeUnlessCopyTypeIsGiven() throws Exception {
		write("L.LOAD/PGM1", "load\n");
		write("L.LOAD/PGM2", "load\n");
		write("D.DBRM/DBRM1", "dbrm\n");
		write("C.COPY/CPY1", "copy\n");
		// LOAD maps to -XI and DBRM to -B, while copyType TEXT on C.COPY overrides its LOAD
		// deployType.
		List<String> records = deploy("<container name='L.LOAD' type='PDS' deployType='LOAD'><resource name='PGM1'/><resource name='PGM2'/></container>"
				+ "<container name='D.DBRM' type='PDS' deployType='DBRM'><resource name='DBRM1'/></container>"
				+ "<container name='C.COPY' type='PDS' deployType='LOAD' copyType='TEXT'><resource name='CPY1'/></container>",
				"L.LOAD", "DEV.LOAD", "D.DBRM", "DEV.DBRM", "C.COPY", "DEV.COPY");

		String load = records.get(1).split(";")[2];
		String dbrm = records.get(2).split(";")[2];
		String copy = records.get(3).split(";")[2];
		// The LOAD and DBRM records leave PDSmem empty, while the text copy names CPY1.
		assertEquals(Arrays.asList(HEADER, "PDS;UPDATE;" + load + ";DEV.LOAD;;LOAD;;", "PDS;UPDATE;" + dbrm + ";DEV.DBRM;;BINARY;;",
				"PDS;UPDATE;" + copy + ";DEV.COPY;CPY1;TEXT;;"), records);
		assertEquals(Arrays.asList("cp -XI 'L.LOAD'/* \"//'" + load + "'\"", "cp -B 'D.DBRM'/* \"//'" + dbrm + "'\"",
				"cp -T 'C.COPY'/* \"//'" + copy + "'\""), copies());
	}

	@Test
	void copiesMembersOneByOneWhenOnlyResourcesHaveDeployType() throws Exception {
		write("R.MIX/SRC1", "source\n");
		write("R.MIX/PGM1", "load\n");
		write("R.MIX/CPY1", "copybook\n");
		// With no container deployType, each member is copied with its own mode; COPY is taken as
		// text.
		List<String> records = deploy("<container name='R.MIX' type='PDS'><resource name='SRC1' deployType='COBOL'/>"
				+ "<resource name='PGM1' deployType='LOAD'/><resource name='CPY1' deployType='COPY'/></container>", "R.MIX", "DEV.MIX");

		String temp = records.get(1).split(";")[2];
		assertEquals(Arrays.asList(HEADER, "PDS;UPDATE;" + temp + ";DEV.MIX;SRC1;TEXT;;", "PDS;UPDATE;" + temp + ";DEV.MIX;PGM1;LOAD;;",
				"PDS;UPDATE;" + temp + ";DEV.MIX;CPY1;TEXT;;"), records);
		assertEquals(Arrays.asList("cp -T 'R.MIX/SRC1' \"//'" + temp + "'\"", "cp -XI 'R.MIX/PGM1' \"//'" + temp + "'\"",
				"cp -T 'R.MIX/CPY1' \"//'" + temp + "'\""), copies());
		assertEquals(Arrays.asList("copybook"), read(temp + "/CPY1"));
	}

	@Test
	void deploysSequentialContainerAndSkipsOtherTypes() throws Exception {
		write("bin/tool", "#!/bin/sh\n");
		write("S.FILE", "line 1\nline 2\n");
		// The directory container yields neither a record nor a copy.
		List<String> records = deploy("<container name='bin' type='directory' deployType='TEXT'><resource name='tool'/></container>"
				+ "<container name='S.FILE' type='sequential' deployType='TEXT'/>", "S.FILE", "DEV.SEQ");

		String temp = records.get(1).split(";")[2];
		assertEquals(Arrays.asList(HEADER, "SEQ;UPDATE;" + temp + ";DEV.SEQ;;TEXT;;"), records);
		assertEquals(Arrays.asList("cp -T 'S.FILE' \"//'" + temp + "'\""), copies());
		// Each line of the source file is checked as its own record of the temporary data set.
		assertEquals(Arrays.asList("line 1", "line 2"), read(temp));
	}

	@Test
	void recordsDeletesUnderTheirTargetNames() throws Exception {
		// Deleted containers produce DELETE records with an empty source and deploy type, named by
		// the mapper's targets.
		List<String> records = deploy("<deleted><container name='O.PDS' type='PDS'><resource name='OLD1'/><resource name='OLD2'/></container>"
				+ "<container name='O.SEQ' type='sequential'/></deleted>", "O.PDS", "DEV.OLDPDS", "O.SEQ", "DEV.OLDSEQ");

		assertEquals(Arrays.asList(HEADER, "PDS;DELETE;;DEV.OLDPDS;OLD1;;;", "PDS;DELETE;;DEV.OLDPDS;OLD2;;;", "SEQ;DELETE;;DEV.OLDSEQ;;;;"),
				records);
	}

	@Test
	// A comment or another element among a container's properties must not stall the deploy
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void allocatesMissingTargetsFromContainerProperties() throws Exception {
		for (int i = 1; i <= 6; i++) {
			write("N.PDS/MEM" + i, "member\n");
		}
		// Above the 56664 bytes of one track
		write("N.PDS/BIG", new String(new char[60000]).replace('\0', 'x'));
		write("N.SEQ", "record\n");
		write("E.PDS/MEM1", "member\n");
		// DEV.EXIST is already there, so it must get no allocation (checked below).
		Files.createDirectories(DATASETS.resolve("DEV.EXIST"));
		deploy("<container name='N.PDS' type='PDS' deployType='COBOL'><!-- from the build --><property name='SYS.id.RECFM' value='FB'/>"
				+ "<property name='SYS.id.RECLN' value='80'/><property name='SYS.id.RECORG' value='PO'/>"
				+ "<property name='SYS.id.BLKSZ' value='3120'/><property name='SYS.id.LIBTYPE' value='PDSE'/><resource name='BIG'/></container>"
				+ "<container name='N.SEQ' type='sequential' deployType='TEXT'><note>fixed</note><property name='SYS.id.RECFM' value='VB'/>"
				+ "<property name='SYS.id.RECLN' value='255'/><property name='SYS.id.RECORG' value='PS'/></container>"
				+ "<container name='E.PDS' type='PDS' deployType='COBOL'><resource name='MEM1'/></container>",
				"N.PDS", "DEV.NEWPDS", "N.SEQ", "DEV.NEWSEQ", "E.PDS", "DEV.EXIST");

		// LIBTYPE PDSE becomes dsntype(LIBRARY) and RECORG PO becomes dsorg(PO); the sequential
		// one, with no BLKSZ property, gets an empty blksize() and dir(0).
		assertEquals(Arrays.asList("DEV.NEWPDS dsorg(PO) lrecl(80) blksize(3120) space(12,12) tracks recfm(FB) dsntype(LIBRARY) dir(2)"),
				allocations("DEV.NEWPDS"));
		assertEquals(Arrays.asList("DEV.NEWSEQ dsorg(PS) lrecl(255) blksize() space(11,11) tracks recfm(VB) dir(0)"), allocations("DEV.NEWSEQ"));
		assertEquals(Arrays.asList(), allocations("DEV.EXIST"));
	}

	@Test
	void unpacksPackageBeforeReadingContainers() throws Exception {
		write("P.PDS/MEM1", "packed\n");
		// The package holds P.PDS; the member is deleted before its folder, as a non-empty folder
		// cannot be deleted, so the deploy can only find MEM1 by unpacking.
		assertEquals(0, new ProcessBuilder("pax", "-w", "-f", "package.zip", "P.PDS").directory(work.toFile()).inheritIO().start().waitFor());
		Files.delete(work.resolve("P.PDS/MEM1"));
		Files.delete(work.resolve("P.PDS"));
		List<String> records = deploy("<container name='P.PDS' type='PDS' deployType='COBOL'><resource name='MEM1'/></container>", "P.PDS", "DEV.PACKED");

		assertEquals(Arrays.asList("packed"), read(records.get(1).split(";")[2] + "/MEM1"));
	}

	@Test
	void allocatesTemporaryDataSetLikeItsModel() throws Exception {
		Files.createDirectories(DATASETS.resolve("DEV.MODEL"));
		// The manifest and mapper files named here are never written; createTempDataSet is called
		// directly.
		DeployMVS deployMVS = new DeployMVS("manifest.xml", work.toString(), "mapper.xml", "DEV");
		deployMVS.createTempDataSet("DEV.LIKE0", "DEV.MODEL", 0);
		deployMVS.createTempDataSet("DEV.LIKE3", "DEV.MODEL", 3);

		assertEquals(Arrays.asList("DEV.LIKE0 like(DEV.MODEL)"), allocations("DEV.LIKE0"));
		// A count of 0 gives a bare like() request, while 3 adds block size, space and tracks.
		assertEquals(Arrays.asList("DEV.LIKE3 like(DEV.MODEL) blksize() space(13,13) tracks"), allocations("DEV.LIKE3"));
	}

	@Test
	void givesEachContainerItsOwnTemporaryDataSet() throws Exception {
		// Enough small containers in a row that some fall within one millisecond
		StringBuilder containers = new StringBuilder();
		// Two entries per container, source then target, as deploy() reads them in pairs.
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

		// Skipping the header, every one of the 100 records must name a different temporary data
		// set.
		assertEquals(100, records.stream().skip(1).map(record -> record.split(";")[2]).distinct().count());
		for (int i = 0; i < 100; i++) {
			String temp = records.get(i + 1).split(";")[2];
			// Each temporary data set holds only its own container's member, so no two containers
			// shared one.
			assertEquals(Arrays.asList("M" + i), Arrays.asList(DATASETS.resolve(temp).toFile().list()));
		}
	}

	/**
	 * Writes a file of the working directory, its folders included.
	 */
	private void write(String path, String text) throws IOException {
		Path file = work.resolve(path);
		Files.createDirectories(file.getParent());
		// Sources are written in UTF-8; only the manifest is encoded in IBM-1047.
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the mapper of source and target pairs and the manifest, in IBM-1047, of the given
	 * containers. Deploys them and returns the record data set's records.
	 */
	private List<String> deploy(String containers, String... sourcesAndTargets) throws Exception {
		StringBuilder mapper = new StringBuilder("<mapper>");
		for (int i = 0; i < sourcesAndTargets.length; i += 2) {
			mapper.append("<map><sourceContainer name='" + sourcesAndTargets[i] + "'/><targetContainer name='"
					+ sourcesAndTargets[i + 1] + "'/></map>");
		}
		write("mapper.xml", mapper + "</mapper>");
		// The declared encoding matches the bytes, and splitting "><" puts each element on its own
		// line, leaving whitespace text between elements.
		Files.write(work.resolve("manifest.xml"), ("<?xml version='1.0' encoding='IBM-1047'?>\n<manifest type='MANIFEST_SHIPLIST'>\n"
				+ containers.replace("><", ">\n<") + "\n</manifest>\n").getBytes("IBM-1047"));
		// The prefix DEV is passed as the fourth argument; deployArtifacts() returns the record
		// data set's name, resolved under MVS_DATASETS by read().
		return read(new DeployMVS(work + "/manifest.xml", work.toString(), work + "/mapper.xml", "DEV").deployArtifacts());
	}

	private List<String> read(String dataSet) throws IOException {
		return Files.readAllLines(DATASETS.resolve(dataSet));
	}

	/**
	 * The deploy script's copy commands, with the working directory's path left out.
	 */
	private List<String> copies() throws IOException {
		// replaceFirst turns e.g. 'target/work123/A.COBOL into 'A.COBOL, stripping only the first
		// quoted path of each line.
		return Files.readAllLines(work.resolve("deploy_temp.sh")).stream().filter(line -> line.startsWith("cp "))
				.map(line -> line.replaceFirst("'[^']*" + work.getFileName() + "/", "'")).collect(Collectors.toList());
	}

	/**
	 * The requests that the ZFile stand-in kept of the data set's allocations.
	 */
	private List<String> allocations(String dataSet) throws IOException {
		// The trailing space keeps DEV.LIKE0 from also matching a name such as DEV.LIKE03.
		return read("allocations.txt").stream().filter(line -> line.startsWith(dataSet + " ")).collect(Collectors.toList());
	}
}
