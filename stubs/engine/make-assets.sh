#!/bin/sh
# Stand-in for the app's Android server/client/data assets: builds them from Debian's MariaDB into
# target/stub-assets (server_<abi>.zip, sofydbutils/mysql-client/<abi>/, data.zip) for both ABI
# names that AssetExtractor.getAbi() gives. Run from the project root.
set -e
S=stubs/engine
O=target/stub-assets
W=target/stub-assets-work
# Up to date when nothing it is made from changed since the last run
if [ -f $O/data.zip ] && [ -z "$(find $S src/main/java/app/backup/BackupController.java -newer $O/data.zip)" ]; then
  exit 0
fi
rm -rf $O $W
mkdir -p $O $W/server $W/data
cp $S/mysqld $S/run_pie $W/server/
for abi in arm x86; do
  (cd $W/server && zip -q -X ../../../$O/server_$abi.zip mysqld run_pie)
  mkdir -p $O/sofydbutils/mysql-client/$abi
  cp $S/mysql $S/mysqldump $S/run_pie $O/sofydbutils/mysql-client/$abi/
done
# The default data directory: database tpv and its user config_tpv (password as BackupController has it)
PW=$(sed -n 's/.*"config_tpv", "\([^"]*\)".*/\1/p' src/main/java/app/backup/BackupController.java | head -1)
cat > $W/init.sql <<SQL
FLUSH PRIVILEGES;
CREATE DATABASE tpv;
CREATE USER 'config_tpv'@'localhost' IDENTIFIED BY '$PW';
CREATE USER 'config_tpv'@'127.0.0.1' IDENTIFIED BY '$PW';
GRANT ALL PRIVILEGES ON tpv.* TO 'config_tpv'@'localhost';
GRANT ALL PRIVILEGES ON tpv.* TO 'config_tpv'@'127.0.0.1';
TRUNCATE TABLE mysql.help_topic;
TRUNCATE TABLE mysql.help_category;
TRUNCATE TABLE mysql.help_keyword;
TRUNCATE TABLE mysql.help_relation;
SQL
mariadb-install-db --no-defaults --user=root --datadir=$PWD/$W/data --auth-root-authentication-method=normal \
  --skip-test-db --innodb-log-file-size=4M --extra-file=$PWD/$W/init.sql > $W/install.log 2>&1 \
  || { cat $W/install.log; exit 1; }
(cd $W/data && zip -q -r -X ../../../$O/data.zip .)
rm -rf $W
