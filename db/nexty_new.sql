-- Schema of the shipped database src/main/assets/nexty_new.db, which NextyDBManager copies on first start.
-- Make it again with: rm -f src/main/assets/nexty_new.db && sqlite3 src/main/assets/nexty_new.db < db/nexty_new.sql
CREATE TABLE version (version INTEGER);
INSERT INTO version VALUES (1);

-- A row runs for a stored version of from_version or above when upgrading to to_version; @OLDDB@ is the stored file.
CREATE TABLE upgrade (from_version INTEGER, to_version INTEGER, command TEXT);
INSERT INTO upgrade VALUES (0, 1, 'ATTACH DATABASE ''@OLDDB@'' AS olddb;DELETE FROM profile;INSERT INTO profile SELECT * FROM olddb.profile;INSERT INTO nexties SELECT * FROM olddb.nexties;INSERT INTO chat SELECT * FROM olddb.chat;DETACH DATABASE olddb');

-- One row: 3 (both) in gender and interestedin until the user chooses.
CREATE TABLE profile (name TEXT, picture BLOB, gender INTEGER, text TEXT, interestedin INTEGER, publickey BLOB,
  privatekey BLOB, hidden INTEGER, bdaddress_as_hex TEXT, locateme INTEGER, stayawake INTEGER);
INSERT INTO profile (gender, interestedin, hidden, locateme, stayawake) VALUES (3, 3, 0, 0, 0);

CREATE TABLE nexties (nexty_id INTEGER PRIMARY KEY, bdaddress_as_hex TEXT UNIQUE ON CONFLICT IGNORE, name TEXT,
  picture BLOB, picture_tn BLOB, status INTEGER DEFAULT 0, location TEXT, geolocation TEXT, publickey BLOB, text TEXT,
  gender INTEGER DEFAULT 0, lookingfor INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, datetimeLastseen TEXT);

CREATE TABLE chat (nexty_id INTEGER, message_id INTEGER, message TEXT, picture BLOB, status INTEGER DEFAULT 0,
  direction INTEGER, datetime_message TEXT, routing_counter INTEGER);

PRAGMA user_version = 2;
