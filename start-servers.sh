#!/usr/bin/env bash
# Installs MariaDB and Redis where they are missing, starts both on localhost and sets up the
# database that testBeans.xml points at. A second run changes nothing.
set -eu
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
redis-cli ping >/dev/null 2>&1 || service redis-server start
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS storage;
CREATE USER IF NOT EXISTS 'storage'@'localhost' IDENTIFIED BY 'storage';
GRANT ALL ON storage.* TO 'storage'@'localhost';
SQL
mariadb storage < src/main/resources/transactionstorage.sql
