#!/usr/bin/env bash
# Starts or stops a standalone HBase 1.4.14 (HMaster with its own ZooKeeper on 127.0.0.1:2182, data
# on the local file system) from the Maven jars, for running the data-interface client by hand.
# Usage: scripts/hbase.sh start|stop
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
data=${TSTAR_HBASE_DIR:-/tmp/tstar-hbase}
cp_file=$top/002_client/target/hbase.classpath

mkdir -p "$data/conf"
if [ ! -s "$cp_file" ]; then
  (cd "$top" && mvn -q -pl 002_client dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cp_file")
fi
cat > "$data/conf/hbase-site.xml" <<CFG
<configuration>
  <property><name>hbase.cluster.distributed</name><value>false</value></property>
  <property><name>hbase.rootdir</name><value>file://$data/root</value></property>
  <property><name>hbase.zookeeper.property.dataDir</name><value>$data/zookeeper</value></property>
  <property><name>hbase.zookeeper.quorum</name><value>127.0.0.1</value></property>
  <property><name>hbase.zookeeper.property.clientPort</name><value>2182</value></property>
  <property><name>hbase.master.info.port</name><value>-1</value></property>
  <property><name>hbase.regionserver.info.port</name><value>-1</value></property>
</configuration>
CFG
cp="$data/conf:$(cat "$cp_file")"
case "${1:-}" in
start)
  nohup java -cp "$cp" org.apache.hadoop.hbase.master.HMaster start > "$data/hbase.log" 2>&1 &
  echo $! > "$data/hbase.pid"
  sleep 12
  echo "HBase on ZooKeeper 127.0.0.1:2182 (log in $data/hbase.log)"
  ;;
stop)
  java -cp "$cp" org.apache.hadoop.hbase.master.HMaster stop || kill "$(cat "$data/hbase.pid")"
  ;;
*)
  echo "usage: $0 start|stop" >&2
  exit 1
  ;;
esac
