-- Schema version 9 to 10: the current revision of a node is read from node.current_version, so
-- every file that has none yet gets its newest revision.
UPDATE DRIVE.NODE SET CURRENT_VERSION = (SELECT MAX(REVISION.VERSION) FROM DRIVE.REVISION WHERE REVISION.NODE_ID = NODE.NODE_ID) WHERE CURRENT_VERSION IS NULL;
UPDATE DRIVE.DBINFO SET VERSION = 10;
