-- Schema version 4 to 5: the tables of script 0 already hold every column, so only the version
-- changes.
UPDATE DRIVE.DBINFO SET VERSION = 5;
