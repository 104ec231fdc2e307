-- The user's database as shipped: ported numbers and the black/white lists; built into assets/mnpdb.
-- CarriersMnpDatabase.onUpgrade adds log_block and unmigrated_numbers (version 3 -> 6).
PRAGMA user_version = 3;
CREATE TABLE mnp_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, carrier TEXT, region TEXT);
CREATE TABLE checkinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, description TEXT);
