#!/usr/bin/env bash
# Stops the real HBase that start.sh runs locally; not a stand-in.
cd "$(dirname "$0")"
pid=$(cat target/hbase.pid) && kill "$pid" && while kill -0 "$pid" 2>/dev/null; do sleep 1; done
rm -f target/hbase.pid
