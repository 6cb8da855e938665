-- Schema version 3 to 4: the tables of script 0 already hold every column, so only the version
-- changes.
UPDATE DRIVE.DBINFO SET VERSION = 4;
