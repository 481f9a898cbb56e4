#!/usr/bin/env bash
# Creates database tstar on 127.0.0.1:3306 (root, empty password) and loads the schema and base rows.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
mysql -uroot -h127.0.0.1 -e "CREATE DATABASE IF NOT EXISTS tstar DEFAULT CHARACTER SET utf8"
mysql -uroot -h127.0.0.1 tstar < "$top/001_common/src/main/resources/tstar-schema.sql"
# the demo_car terminal type that gateway-demo_car.xml serves, in group demo
mysql -uroot -h127.0.0.1 tstar -e "INSERT IGNORE INTO T_GROUP (GROUP_ID, GROUP_NAME) VALUES ('demo', 'demo');
INSERT IGNORE INTO T_TERMINALTYPE (TTYPE_NAME, GROUP_ID) VALUES ('demo_car', 'demo');"
