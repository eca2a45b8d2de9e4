/*
 * Checks the copy program end to end against a local HBase: a class setup builds a four-region
 * source table, fills it with matching and non-matching rows and creates two empty destinations.
 * Each test rewrites the settings file with writeConf, starts a main class in a child JVM through
 * run, and then checks its printed output and exit code. copyAndCheck also scans the destination
 * and compares its rows with MATCHING. Tests share the settings file and exitCode, so each one
 * writes its own settings before it runs.
 */
package com.obridor.hbaseRowkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program as a user does, one child java process a run, against the local HBase that
 * stubs/hbase/start.sh runs. Loaded from target/classes, ConstUtil reads target/conf/conf.xml.
 */
public class HbaseMainTest {

	static final Path CONF = Paths.get("target/conf/conf.xml");
	static final String SOURCE = "rowkey_test_source";
	/**
	 * Every key in MATCHING has "1x" after its first character, while each key in OTHERS breaks
	 * that by one character.
	 */
	static final String PATTERN = "*1x*";
	// Keys in Bytes.toStringBinary form: "\\xFF" is one byte that is not text.
	static final String[] MATCHING = { "-1x0", "a1x0", "b1x1", "c1x2", "d1x\\xFF", "~1x3" };
	static final String[] OTHERS = { "a2x0", "b1y1", "c0x2", "d2x3" };
	static final byte[] F = Bytes.toBytes("f");
	static final byte[] G = Bytes.toBytes("g");
	static final byte[] Q = Bytes.toBytes("q");

	static HbaseClient hbaseClient;
	/**
	 * Holds the exit value of the latest child process that run started.
	 */
	static int exitCode;

	@BeforeClass
	public static void createTables() throws Exception {
		writeConf("4", "conf/");
		hbaseClient = new HbaseClient();
		Admin admin = hbaseClient.getConnection1().getAdmin();
		for (String name : new String[] { SOURCE, "rowkey_test_few", "rowkey_test_many" }) {
			TableName tableName = TableName.valueOf(name);
			// Tables left over from an earlier run are removed so the copied rows come only from
			// this run; HBase needs a table disabled before it can be deleted.
			if (admin.tableExists(tableName)) {
				admin.disableTable(tableName);
				admin.deleteTable(tableName);
			}
		}
		// The source has four regions, split at "b", "c" and "d", and a second family that is
		// not copied; the destinations have only the first family.
		admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf(SOURCE))
				.setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).setColumnFamily(ColumnFamilyDescriptorBuilder.of(G))
				.build(), new byte[][] { Bytes.toBytes("b"), Bytes.toBytes("c"), Bytes.toBytes("d") });
		for (String name : new String[] { "rowkey_test_few", "rowkey_test_many" }) {
			admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf(name))
					.setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build());
		}
		admin.close();
		try (Table source = hbaseClient.getConnection1().getTable(TableName.valueOf(SOURCE))) {
			for (String[] keys : new String[][] { MATCHING, OTHERS }) {
				for (String key : keys) {
					// toBytesBinary turns "\\xFF" into one raw byte, and the value in family g
					// should never reach a destination.
					source.put(new Put(Bytes.toBytesBinary(key)).addColumn(F, Q, Bytes.toBytes("v-" + key))
							.addColumn(G, Q, Bytes.toBytes("g-" + key)));
				}
			}
		}
	}

	@Test
	public void copiesMatchingRowsWithFewerThreadsThanRegions() throws Exception {
		// Matching rows per region are 2 ("-1x0", "a1x0"), 1, 1 and 2 ("d1x\xFF", "~1x3"), so two
		// threads that each take two adjacent regions count 2+1 and 1+2.
		copyAndCheck("2", "rowkey_test_few", "Thread-0 data count: 3", "Thread-1 data count: 3");
	}

	@Test
	public void copiesMatchingRowsWithOneThreadPerRegion() throws Exception {
		// Eight threads are asked for but there are only four regions, so only Thread-0 to
		// Thread-3 should report, one region each.
		copyAndCheck("8", "rowkey_test_many", "Thread-0 data count: 2", "Thread-1 data count: 1",
				"Thread-2 data count: 1", "Thread-3 data count: 2");
	}

	@Test
	public void unknownSourceTableEndsTheRun() throws Exception {
		// Tests run in no set order, and another test may have deleted or changed the settings
		// file.
		writeConf("4", "conf/");
		String output = run("HbaseMain", "rowkey_test_missing", "rowkey_test_few", PATTERN);
		assertTrue(output, output.contains("Table is not found."));
		assertNotEquals(0, exitCode);
	}

	@Test
	public void missingSettingsFilesAreReported() throws Exception {
		writeConf("4", "target/no-such-folder/");
		String output = run("HbaseMain", SOURCE, "rowkey_test_few", PATTERN);
		assertTrue(output, output.contains("\"log4j.properties\" File not found!"));
		assertNotEquals(0, exitCode);

		// With the settings file gone, ConstUtil must report it and end with a non-zero code.
		Files.delete(CONF);
		output = run("ConstUtil");
		assertTrue(output, output.contains("\"conf.xml\" File not found."));
		assertNotEquals(0, exitCode);
	}

	@Test
	public void constUtilPrintsThreadNum() throws Exception {
		writeConf("7", "conf/");
		String output = run("ConstUtil");
		// The output is split into lines because the thread number must stand alone on a line.
		assertTrue(output, Arrays.asList(output.split("\n")).contains("7"));
		assertEquals(0, exitCode);
	}

	static void copyAndCheck(String threadNum, String destination, String... threadCounts) throws Exception {
		writeConf(threadNum, "conf/");
		String output = run("HbaseMain", SOURCE, destination, PATTERN);
		assertEquals(output, 0, exitCode);
		for (String threadCount : threadCounts) {
			assertTrue(output, output.contains(threadCount));
		}
		// The trailing space keeps, for example, "Thread-2 " from matching "Thread-20".
		assertFalse(output, output.contains("Thread-" + threadCounts.length + " "));
		assertTrue(output, output.contains("Total data: " + MATCHING.length));

		Map<String, String> expected = new TreeMap<String, String>();
		for (String key : MATCHING) {
			expected.put(key, "v-" + key);
		}
		Map<String, String> copied = new TreeMap<String, String>();
		try (Table table = hbaseClient.getConnection2().getTable(TableName.valueOf(destination));
				ResultScanner scanner = table.getScanner(new Scan())) {
			for (Result result : scanner) {
				// One cell per row shows that only f:q was copied.
				assertEquals(1, result.size());
				// toStringBinary gives keys the same form as MATCHING, so "d1x\xFF" compares
				// equal.
				copied.put(Bytes.toStringBinary(result.getRow()), Bytes.toString(result.getValue(F, Q)));
			}
		}
		assertEquals(expected, copied);
	}

	static void writeConf(String threadNum, String log4jPath) throws Exception {
		// Each pattern keeps the name and value tags through $1 and replaces the text up to the
		// next "<"; with threadNum "2", "<name>THREAD_NUM</name><value>4</value>" becomes
		// "...<value>2</value>". The tags must touch with no whitespace between them, or that
		// value is left unchanged.
		String xml = new String(Files.readAllBytes(Paths.get("conf/conf.xml")), StandardCharsets.UTF_8)
				.replaceAll("(<name>THREAD_NUM</name><value>)[^<]*", "$1" + threadNum)
				.replaceAll("(<name>LOG4J_PATH</name><value>)[^<]*", "$1" + log4jPath)
				.replaceAll("(<name>LOG_PATH</name><value>)[^<]*", "$1target/logs");
		Files.createDirectories(CONF.getParent());
		Files.write(CONF, xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the class in a new JVM, which must end by itself; returns what it printed. */
	static String run(String mainClass, String... args) throws Exception {
		// The child gets the test JVM's classpath, so it loads the same target/classes.
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
				System.getProperty("java.class.path"), "com.obridor.hbaseRowkey." + mainClass));
		command.addAll(Arrays.asList(args));
		File log = File.createTempFile("run", ".log", new File("target"));
		// Standard error goes into the same log, so a message is found whichever stream printed
		// it.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(mainClass + " did not end by itself", process.waitFor(120, TimeUnit.SECONDS));
		exitCode = process.exitValue();
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}
}
