-- Schema version 8 to 9: the tables of script 0 already hold every column, so only the version
-- changes.
UPDATE DRIVE.DBINFO SET VERSION = 9;
