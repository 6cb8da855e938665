-- Schema version 5 to 6: the tables of script 0 already hold every column, so only the version
-- changes.
UPDATE DRIVE.DBINFO SET VERSION = 6;
