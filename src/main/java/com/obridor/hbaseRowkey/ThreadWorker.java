/*
 * Worker thread that scans one key range of the source table with a fuzzy rowkey filter and copies
 * each matching row's first column family to the destination table. Rows are written one Put at a
 * time. The worker then logs its count, reports it to the counter and waits on the barrier, and
 * the last worker to arrive triggers the total. A scanner or write failure ends the whole process.
 */
package com.obridor.hbaseRowkey;

import com.obridor.counterUtil.Counter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.FuzzyRowFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.log4j.Logger;

public class ThreadWorker extends Thread {

	public String threadName;
	public String startRow;
	public String stopRow;
	public String rowKey;
	public List<String> familyList;
	public HbaseClient hbaseClient;
	public Table hTable1;
	public Table hTable2;
	public CyclicBarrier barrier;
	public static final Logger logger = Logger.getLogger(ThreadWorker.class);

	public ThreadWorker(String startRow, String stopRow, Table hTable1, Table hTable2, String rowKey,
			List<String> familyList, String threadName,CyclicBarrier barrier) {
		this.threadName = threadName;
		this.startRow = startRow;
		this.stopRow = stopRow;
		this.rowKey = rowKey;
		this.familyList = familyList;
		this.hbaseClient = HbaseMain.hbaseClient;
		this.hTable1 = hTable1;
		this.hTable2 = hTable2;
		this.barrier = barrier;
	}

	@Override
	public void run() {

		ResultScanner rsScanner = null;
		Scan scan = new Scan();
		try {
			scan.setCacheBlocks(false);
			scan.setStartRow(Bytes.toBytesBinary(startRow));
			scan.setStopRow(Bytes.toBytesBinary(stopRow));

			// Builds the FuzzyRowFilter mask: each '*' position becomes 1 (any byte allowed) and
			// every other position becomes 0 (byte must match). For example, the pattern ab*d
			// gives \x00\x00\x01\x00, which decodes to four mask bytes.
			char[] charKeys = rowKey.toCharArray();
			StringBuffer sb = new StringBuffer();
			for (char placeholder : charKeys) {
				if ('*' == placeholder) {
					sb.append("\\x01");
				} else {
					sb.append("\\x00");

				}
			}
			// 模糊扫描Rowkey
			String fuzzyInfo = sb.toString();
			byte[] fuzzyInfos = Bytes.toBytesBinary(fuzzyInfo);
			byte[] rowKeys = Bytes.toBytesBinary(rowKey);

			FuzzyRowFilter filter = new FuzzyRowFilter(Arrays.asList(new Pair<byte[], byte[]>(rowKeys, fuzzyInfos)));
			scan.setFilter(filter);
			rsScanner = hTable1.getScanner(scan);
		} catch (IOException e1) {
			e1.printStackTrace();
			logger.error(threadName + " Scanner Exception.", e1);
			System.exit(-1);
		}

		int count = 0;
		for (Result result : rsScanner) {
			byte[] rowKey = result.getRow();
			// Only the first listed family is read and copied, so other families are never
			// written.
			NavigableMap<byte[], byte[]> valueMap = result.getFamilyMap(Bytes.toBytes(familyList.get(0)));
			Put put = new Put(rowKey);
			for (Map.Entry<byte[], byte[]> entry : valueMap.entrySet()) {
				put.addColumn(Bytes.toBytes(familyList.get(0)),entry.getKey(), entry.getValue());
			}
			try {
				hTable2.put(put);
				valueMap.clear();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(threadName + " hTable2 batch error.", e);
				System.exit(-1);
			}
			count++;
		}
		rsScanner.close();

		logger.info(threadName + " data count: " + count);
		logger.info(threadName + " exit.");
		// Reported before await, so the barrier action, which runs after the last worker arrives,
		// follows this call in every worker.
		Counter.totalCount(count);
		try {
			barrier.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (BrokenBarrierException e) {
			e.printStackTrace();
		}
	}
}
