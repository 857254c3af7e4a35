#!/usr/bin/env bash
# Builds the library, starts ZooKeeper (port 12181) and a Kafka 0.8.2.2 broker (port 19092) from
# the Maven jars on 127.0.0.1, runs Example.java, then stops the broker and ZooKeeper.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/example.cp
CP="target/classes:$(cat target/example.cp):example"
rm -rf target/example && mkdir -p target/example
RUN=$(mktemp -d)
LOG="-Dlog4j.configuration=file:example/log4j.properties"
cat > "$RUN/server.properties" <<PROPS
broker.id=0
host.name=127.0.0.1
port=19092
log.dirs=$RUN/kafka
zookeeper.connect=127.0.0.1:12181
num.partitions=2
PROPS
cat > "$RUN/zoo.cfg" <<PROPS
tickTime=2000
dataDir=$RUN/zk
clientPort=12181
clientPortAddress=127.0.0.1
PROPS
wait_port() { until (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; do sleep 0.5; done; }
java $LOG -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain "$RUN/zoo.cfg" > "$RUN/zk.log" 2>&1 &
ZK=$!
# the broker is stopped first: without ZooKeeper its shutdown would not end
trap 'kill ${KAFKA:-} 2>/dev/null; wait ${KAFKA:-} || true; kill $ZK; wait $ZK || true; rm -rf "$RUN"' EXIT
wait_port 12181
java $LOG -cp "$CP" kafka.Kafka "$RUN/server.properties" > "$RUN/kafka.log" 2>&1 &
KAFKA=$!
wait_port 19092
java $LOG -cp "$CP" example/Example.java
