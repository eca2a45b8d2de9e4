/*
 * Opens two HBase connections from the conf.xml settings: the first to the source cluster, which
 * also supplies an Admin, and the second to the destination cluster. Callers read the source
 * table's regions and column families through the first connection and write through the second.
 * Both connections share the retry count, the pause and the /hyperbase1 znode parent. A failed
 * connection is only printed and its field stays null, so later calls through it fail.
 */
package com.obridor.hbaseRowkey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.log4j.Logger;

public class HbaseClient {
	
	public Configuration conf1 = HBaseConfiguration.create();
	public Configuration conf2 = HBaseConfiguration.create();
	
	public Connection connection1;
	public Connection connection2;
	public Admin admin;

	public static final Logger logger = Logger.getLogger(HbaseClient.class);

	public HbaseClient() {

		conf1.set("hbase.zookeeper.quorum", ConstUtil.HBASE_ZOOKEEPER_QUORUM_SOU);
		conf1.set("hbase.master", ConstUtil.HBASE_MASTER_SOU);
		conf1.set("zookeeper.znode.parent", "/hyperbase1");
		conf1.set("hbase.client.retries.number", ConstUtil.HBASE_CLIENT_RETRIES_NUMBER);
		conf1.set("hbase.client.pause", ConstUtil.HBASE_CLIENT_PAUSE);

		// The Admin comes only from the source connection, so region lookups see only the source
		// cluster.
		try {
			connection1 = ConnectionFactory.createConnection(conf1);
			admin = connection1.getAdmin();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		conf2.set("hbase.zookeeper.quorum", ConstUtil.HBASE_ZOOKEEPER_QUORUM_DES);
		conf2.set("hbase.master", ConstUtil.HBASE_MASTER_DES);
		conf2.set("zookeeper.znode.parent", "/hyperbase1");
		conf2.set("hbase.client.retries.number", ConstUtil.HBASE_CLIENT_RETRIES_NUMBER);
		conf2.set("hbase.client.pause", ConstUtil.HBASE_CLIENT_PAUSE);
		
		try {
			connection2 = ConnectionFactory.createConnection(conf2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public Connection getConnection1() {
		return connection1;
	}
	public Connection getConnection2() {
		return connection2;
	}
	/**
	 * Returns the source table's regions in the order the Admin gives them. A missing table ends
	 * the process, and an I/O failure returns null. The shared Admin is closed after the lookup.
	 */
	public List<HRegionInfo> getRegionInfos(String hbaseName) {
		TableName tableName = TableName.valueOf(hbaseName);
		List<HRegionInfo> regionInfos = null;
		try {
			if (admin.tableExists(tableName)) {
				regionInfos = admin.getTableRegions(tableName);
			} else {
				logger.info("Table is not found.");
				System.exit(-1);
			}
			admin.close();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("HBase connected failed.", e);
		}
		return regionInfos;
	}
	/**
	 * Lists the source table's column family names from its descriptor. On failure the list comes
	 * back empty or only partly filled.
	 */
	public List<String> getFamilyList(String hbaseName){
		Table hTable;
		List<String> familyList = new ArrayList<String>();
		try {
			hTable = connection1.getTable(TableName.valueOf(hbaseName));
			HTableDescriptor hTableDescriptor = hTable.getTableDescriptor();
			for (HColumnDescriptor fDescriptor : hTableDescriptor.getColumnFamilies()) {
				familyList.add(fDescriptor.getNameAsString());
			}
			hTable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return familyList;
	}
}
