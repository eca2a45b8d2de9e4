#!/usr/bin/env bash
# Starts the real HBase 2.6.4-hadoop3 from Maven Central on this machine in standalone mode
# (settings in hbase-site.xml beside this file); not a stand-in. Waits until the master is ready.
set -e
cd "$(dirname "$0")"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# Without java.nio opened, FuzzyRowFilter matches nothing on Java 17.
nohup java --add-opens=java.base/java.nio=ALL-UNNAMED -Dlog4j.configuration=file:../../conf/log4j.properties \
	-DLOG_PATH=target -cp ".:$(cat target/classpath.txt)" org.apache.hadoop.hbase.master.HMaster start \
	> target/hbase.out 2>&1 &
echo $! > target/hbase.pid
for i in $(seq 120); do
	grep -q "Master has completed initialization" target/hbase.out && exit 0
	kill -0 "$(cat target/hbase.pid)" || break
	sleep 1
done
tail -50 target/hbase.out
exit 1
