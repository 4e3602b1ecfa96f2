-- The E3 database on MariaDB (database OA): every table the code's SQL and entities use.

CREATE TABLE IF NOT EXISTS sms_base (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	content TEXT,
	ispush TINYINT(1) DEFAULT 0,
	isreceive TINYINT(1) DEFAULT 0,
	issend TINYINT(1) DEFAULT 0,
	messageType VARCHAR(50),
	phonenumbers TEXT,
	relativeId VARCHAR(64),
	returnValue VARCHAR(255),
	sendDate DATETIME,
	senderid VARCHAR(64),
	url VARCHAR(500)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS config_param (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	ftype VARCHAR(100),
	fvalue VARCHAR(1000)
) DEFAULT CHARSET=utf8mb4;
