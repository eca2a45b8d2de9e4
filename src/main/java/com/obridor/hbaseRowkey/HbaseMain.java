/*
 * Entry point that copies rows matching a rowkey pattern from a source HBase table to a
 * destination table in parallel. init sets up logging, opens the clients and loads the source
 * table's regions and families into static fields. main then splits the region start keys into
 * contiguous key ranges and starts one ThreadWorker per range. All workers share a CyclicBarrier
 * whose action logs the combined count once every worker arrives. The arguments are the source
 * table, the destination table and the rowkey pattern.
 */
package com.obridor.hbaseRowkey;

import com.obridor.counterUtil.Counter;
import com.obridor.counterUtil.TotalTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class HbaseMain {

	public static String log4jFile;
	public static String rowKey;
	public static int threadNum;
	public static int regions;
	public static HbaseClient hbaseClient;
	public static List<HRegionInfo> regionInfos;
	public static List<String> familyList;
	public static Table hTable1;
	public static Table hTable2;

	public static final Logger logger = Logger.getLogger(HbaseMain.class);
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

	public static void init(String[] args) {

		// 返回log4j的properties文件路径
		log4jFile = ConstUtil.LOG4J_PATH + "log4j.properties";
		File log4jfile = new File(log4jFile);
		if (!log4jfile.exists()) {
			System.out.println(dateFormat.format(new Date()) + " " + "[ERROR]: \"log4j.properties\" File not found!");
			System.exit(-1);
		}
		// Set before configure so the properties file can use ${LOG_PATH} for its output location.
		System.setProperty("LOG_PATH", ConstUtil.LOG_PATH);
		PropertyConfigurator.configure(log4jFile);

		
		String hbaseName1 = args[0];
		String hbaseName2 = args[1];
		rowKey = args[2];
		hbaseClient = new HbaseClient();
		
		regionInfos = hbaseClient.getRegionInfos(hbaseName1);
		regions = regionInfos.size();
		
		familyList = hbaseClient.getFamilyList(hbaseName1);
		try {
			hTable1 = hbaseClient.getConnection1().getTable(TableName.valueOf(hbaseName1));
			hTable2 = hbaseClient.getConnection2().getTable(TableName.valueOf(hbaseName2));
		} catch (IOException e) {
			e.printStackTrace();
		}  
		// A missing or non-numeric THREAD_NUM throws here, and main catches and logs it.
		threadNum = Integer.valueOf(ConstUtil.THREAD_NUM);
	}

	public static void main(String[] args) {
		try {
			init(args);
			logger.info("Bigin time: " + dateFormat.format(new Date()));
			// Integer division happens before ceil, so 10 regions over 4 threads gives 2 regions
			// per range, not 3.
			int regionsPerThread = (int)Math.ceil(regions / threadNum);
			// The empty bounds open the first range at the table's start and the last at its end.
			String minRegion = "";
			String maxRegion = "";
			//计数器运行结束后的入口
			if (regions < threadNum) {
				CyclicBarrier barrier = new CyclicBarrier(regions,new TotalTask(new Counter()));
				
				for (int i = 0; i < regions; i++) {
					String startRow = i==0?minRegion:Bytes.toStringBinary(regionInfos.get(i).getStartKey());
					String stopRow = i==(regions-1)?maxRegion:Bytes.toStringBinary(regionInfos.get(i+1).getStartKey());
					// Each worker gets its own Table instances from the shared connections instead
					// of sharing hTable1 and hTable2.
					new ThreadWorker(startRow, stopRow, hbaseClient.getConnection1().getTable(hTable1.getName()),hbaseClient.getConnection2().getTable(hTable2.getName()), rowKey, familyList, "Thread-" + i,barrier).start();
				}
			} else {
				CyclicBarrier barrier = new CyclicBarrier(threadNum,new TotalTask(new Counter()));
				for (int i = 0; i < threadNum; i++) {
					
					// Ranges begin at every regionsPerThread-th region key. With 10 regions and 4
					// threads they are start..r2, r2..r4, r4..r6 and r6..end, so the last worker
					// also takes the leftover regions.
					String startRow = i==0?minRegion:Bytes.toStringBinary(regionInfos.get(i*regionsPerThread).getStartKey());
					String stopRow = i==(threadNum-1)?maxRegion:Bytes.toStringBinary(regionInfos.get((i*regionsPerThread)+regionsPerThread).getStartKey());
					
					new ThreadWorker(startRow, stopRow, hbaseClient.getConnection1().getTable(hTable1.getName()),hbaseClient.getConnection2().getTable(hTable2.getName()), rowKey, familyList, "Thread-" + i,barrier).start();
				}
			}
		} catch (Exception e) {
			logger.error("Runing Exception.", e);
		}
	}
}
