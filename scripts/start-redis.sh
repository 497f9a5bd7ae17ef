#!/usr/bin/env bash
# Installs Debian's redis-server when missing, then starts what the tests use when it is not
# already answering: a standalone server on 127.0.0.1:6379 and a cluster of three masters on
# 127.0.0.1:7000-7002.
set -euo pipefail

if ! command -v redis-server >/dev/null || ! command -v redis-cli >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server
fi

dir=${REDIS_TEST_DIR:-/tmp/redis-test}
mkdir -p "$dir"

if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no \
    --dir "$dir" --logfile "$dir/6379.log"
fi

nodes=()
for port in 7000 7001 7002; do
  nodes+=("127.0.0.1:$port")
  if ! redis-cli -p "$port" ping >/dev/null 2>&1; then
    mkdir -p "$dir/$port"
    rm -f "$dir/$port/nodes.conf"
    redis-server --bind 127.0.0.1 --port "$port" --daemonize yes --save '' --appendonly no \
      --cluster-enabled yes --cluster-config-file nodes.conf --dir "$dir/$port" \
      --logfile "$dir/$port/redis.log"
  fi
done

for port in 6379 7000 7001 7002; do
  for _ in $(seq 50); do redis-cli -p "$port" ping >/dev/null 2>&1 && break; sleep 0.2; done
done

if ! redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok'; then
  if [ "$(redis-cli -p 7000 cluster info | grep -o 'cluster_known_nodes:[0-9]*')" != "cluster_known_nodes:3" ]; then
    redis-cli --cluster create "${nodes[@]}" --cluster-yes
  fi
  for _ in $(seq 100); do
    redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok' && break
    sleep 0.2
  done
fi
redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok'
