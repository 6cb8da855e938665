-- Schema version 2 to 3: the tables of script 0 already hold every column, so only the version
-- changes.
UPDATE DRIVE.DBINFO SET VERSION = 3;
