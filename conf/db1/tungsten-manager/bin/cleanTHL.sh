#!/bin/sh
# Removes the replicator's THL files from the folder given, before a restore (the data source
# restore runs it as <manager home>/bin/cleanTHL.sh <replicator.store.thl.log_dir>).
[ -n "$1" ] && rm -rf "$1"/*
