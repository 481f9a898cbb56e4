#!/usr/bin/env bash
# Starts or stops a local ZooKeeper 3.4.6 (127.0.0.1:2181) and Kafka 0.8.2.2 broker (127.0.0.1:9092)
# from the Maven jars that 001_common depends on.  Usage: scripts/kafka.sh start|stop
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
data=${TSTAR_KAFKA_DIR:-/tmp/tstar-kafka}
cp_file=$top/001_common/target/kafka.classpath

case "${1:-}" in
start)
  mkdir -p "$data"
  if [ ! -s "$cp_file" ]; then
    (cd "$top" && mvn -q -pl 001_common dependency:build-classpath -Dmdep.outputFile="$cp_file")
  fi
  cp=$(cat "$cp_file"):$top/001_common/src/main/resources
  cat > "$data/zk.cfg" <<CFG
tickTime=2000
dataDir=$data/zookeeper
clientPort=2181
clientPortAddress=127.0.0.1
CFG
  cat > "$data/server.properties" <<CFG
broker.id=0
host.name=127.0.0.1
advertised.host.name=127.0.0.1
port=9092
log.dirs=$data/kafka-logs
num.partitions=1
auto.create.topics.enable=true
zookeeper.connect=127.0.0.1:2181
zookeeper.connection.timeout.ms=10000
CFG
  nohup java -cp "$cp" org.apache.zookeeper.server.quorum.QuorumPeerMain "$data/zk.cfg" > "$data/zk.log" 2>&1 &
  echo $! > "$data/zk.pid"
  for i in $(seq 1 30); do (exec 3<>/dev/tcp/127.0.0.1/2181) 2>/dev/null && break; sleep 1; done
  nohup java -cp "$cp" kafka.Kafka "$data/server.properties" > "$data/kafka.log" 2>&1 &
  echo $! > "$data/kafka.pid"
  for i in $(seq 1 30); do (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null && break; sleep 1; done
  echo "ZooKeeper on 127.0.0.1:2181, Kafka on 127.0.0.1:9092 (logs in $data)"
  ;;
stop)
  for p in kafka zk; do
    if [ -f "$data/$p.pid" ]; then
      kill "$(cat "$data/$p.pid")" 2>/dev/null || true
      rm -f "$data/$p.pid"
    fi
    sleep 2
  done
  ;;
*)
  echo "usage: $0 start|stop" >&2
  exit 1
  ;;
esac
