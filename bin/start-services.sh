#!/usr/bin/env bash
# Prepares what the MC service needs beside the machine's MariaDB, PostgreSQL, Redis and RabbitMQ:
# links the database clients into tools/ (SqlHelper runs them from there) and starts ZooKeeper on
# 127.0.0.1:2181 in the background, its log and PID in target/.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$root/tools" "$root/target/zookeeper"
ln -sf "$(command -v mysql)" "$root/tools/mysql"
ln -sf "$(command -v pg_restore)" "$root/tools/pg_restore"

if (echo > /dev/tcp/127.0.0.1/2181) 2>/dev/null; then
    echo "ZooKeeper is already running on 127.0.0.1:2181"
    exit 0
fi
mvn -B -q -f "$root/pom.xml" dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$root/target/zookeeper/classpath"
cat > "$root/target/zookeeper/zoo.cfg" <<CFG
dataDir=$root/target/zookeeper/data
clientPort=2181
clientPortAddress=127.0.0.1
tickTime=2000
admin.enableServer=false
CFG
nohup java -cp "$(cat "$root/target/zookeeper/classpath")" org.apache.zookeeper.server.ZooKeeperServerMain \
    "$root/target/zookeeper/zoo.cfg" > "$root/target/zookeeper/zookeeper.log" 2>&1 &
echo $! > "$root/target/zookeeper/zookeeper.pid"
for _ in $(seq 60); do
    if (echo > /dev/tcp/127.0.0.1/2181) 2>/dev/null; then
        echo "ZooKeeper started on 127.0.0.1:2181, PID $(cat "$root/target/zookeeper/zookeeper.pid")"
        exit 0
    fi
    sleep 1
done
echo "ZooKeeper did not start, see $root/target/zookeeper/zookeeper.log" >&2
exit 1
