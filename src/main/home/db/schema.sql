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

-- The web app: people, units and accounts as ServerInitor writes them, the operation log,
-- and the enum sets.
CREATE TABLE IF NOT EXISTS HR_USER (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(100),
	birthday VARCHAR(50),
	state INT DEFAULT 1,
	ethnic VARCHAR(50),
	userno VARCHAR(100),
	mobilephone VARCHAR(50),
	officephone VARCHAR(50),
	sex VARCHAR(10),
	pinyin VARCHAR(255),
	extrainfo VARCHAR(1000)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS HR_UNIT (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(200),
	nickname VARCHAR(200),
	fcode VARCHAR(100),
	isdel TINYINT(1) DEFAULT 0,
	REPORTUNITID VARCHAR(64),
	SHOWUPPERID VARCHAR(64),
	MASTERUSERID VARCHAR(64)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS HR_UNIT_USER (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	UNITID VARCHAR(64),
	USERID VARCHAR(64),
	startdate DATETIME,
	isUsed TINYINT(1) DEFAULT 1,
	POSITIONID VARCHAR(64)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ACCOUNT_BASE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	account VARCHAR(100),
	passwd VARCHAR(255),
	userid VARCHAR(64),
	state INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;

-- the admin account that ServerInitor.initDB seeds (password 000000, stored Base64), so a fresh database can sign in
INSERT IGNORE INTO ACCOUNT_BASE (fid,account,passwd,userid,state) VALUES ('admin','admin','MDAwMDAw','admin',1);

CREATE TABLE IF NOT EXISTS OPERATE_LOG (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	userid VARCHAR(64),
	content VARCHAR(1000),
	success TINYINT(1),
	code INT,
	ismanager TINYINT(1),
	ip VARCHAR(64),
	opdate DATETIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ENUM_BASE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(200),
	fstatus INT DEFAULT 0,
	isDel TINYINT(1) DEFAULT 0,
	isSys TINYINT(1) DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ENUM_ITEM (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	enumId VARCHAR(64),
	enumValue VARCHAR(500),
	iIndex INT,
	KEY idx_enum_item_enumid (enumId)
) DEFAULT CHARSET=utf8mb4;

-- Serial numbers: the rules and their items; maxValue and minValue are reserved words, so quoted
CREATE TABLE IF NOT EXISTS SERIAL_BASE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(200),
	fstatus INT DEFAULT 0,
	isDel TINYINT(1) DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SERIAL_ITEM (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	serialId VARCHAR(64),
	snType INT,
	snLength INT,
	currentValue VARCHAR(200),
	`maxValue` VARCHAR(200),
	`minValue` VARCHAR(200),
	fmemo VARCHAR(500),
	iIndex INT,
	KEY idx_serial_item_serialid (serialId)
) DEFAULT CHARSET=utf8mb4;

-- Workflow types and modules: types, modules with their workflow XML and extension settings, the
-- answer options, the T6 accounts; the flow forms (FORM_BASE) and advanced forms (ADVANCE_FORM_BASE, ADVANCE_FORM_FIELD)
CREATE TABLE IF NOT EXISTS WF_TYPE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(200),
	fmemo VARCHAR(1000),
	fstatus INT DEFAULT 5,
	isDel TINYINT(1) DEFAULT 0,
	forder INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS WF_MODULE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	caption VARCHAR(200),
	fmemo VARCHAR(1000),
	typeId VARCHAR(64),
	page VARCHAR(64),
	builder VARCHAR(64),
	fstatus INT DEFAULT 5,
	isDel TINYINT(1) DEFAULT 0,
	isUsed TINYINT(1) DEFAULT 0,
	isAll TINYINT(1) DEFAULT 0,
	userIds TEXT,
	userNames TEXT,
	unitIds TEXT,
	unitNames TEXT,
	rolerIds TEXT,
	rolerNames TEXT,
	positionIds TEXT,
	positionNames TEXT,
	wfXml MEDIUMTEXT,
	nodesData MEDIUMTEXT,
	KEY idx_wf_module_typeid (typeId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS WF_MODULE_EXTEND (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fileType INT DEFAULT 0,
	fileChoose VARCHAR(200),
	snEnable INT DEFAULT 0,
	sn VARCHAR(200)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS WF_ANSWER (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	answertype VARCHAR(10),
	itemtitle VARCHAR(200),
	ispass TINYINT(1) DEFAULT 0,
	isanswer TINYINT(1) DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS T6_PARAM (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	ACCT_ID VARCHAR(50),
	ACCT_YEAR VARCHAR(10),
	ACCT_SERVER VARCHAR(200)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS FORM_BASE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(200),
	catalogid VARCHAR(64),
	memo VARCHAR(1000),
	builder VARCHAR(100),
	buiddate DATETIME,
	isdel TINYINT(1) DEFAULT 0,
	html MEDIUMTEXT,
	phonehtml MEDIUMTEXT,
	reporthtml MEDIUMTEXT,
	printhtml MEDIUMTEXT,
	printwidth INT,
	printheight INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ADVANCE_FORM_BASE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(200),
	isDel TINYINT(1) DEFAULT 0,
	html MEDIUMTEXT,
	ftype INT DEFAULT 1,
	catalogId VARCHAR(64),
	builder VARCHAR(100),
	builderDate DATETIME,
	htmlImg TEXT,
	accessoryId VARCHAR(64),
	serialId VARCHAR(64)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ADVANCE_FORM_FIELD (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	formId VARCHAR(64),
	fname VARCHAR(200),
	ftype VARCHAR(50),
	fielddes TEXT,
	groupId VARCHAR(64),
	orderBy INT,
	initValue TEXT,
	binddes TEXT,
	calculatedes TEXT,
	toatoldes INT,
	KEY idx_advance_form_field_formid (formId)
) DEFAULT CHARSET=utf8mb4;

-- Flow forms and workflow instances: form catalogs, the users' form-help setting, the instances,
-- and the roles a person holds (HR_USER.rolerId)
CREATE TABLE IF NOT EXISTS FORM_CATALOG (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(200),
	fstatus INT,
	isdel TINYINT(1) DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS FORM_HELP (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	userid VARCHAR(64),
	isShowAgainNextTime TINYINT(1) DEFAULT 1
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS WF_INSTANCE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(500),
	wfDefId VARCHAR(64),
	createrId VARCHAR(64),
	receiverIds TEXT,
	createDate DATETIME,
	fstatus INT DEFAULT 1,
	content MEDIUMTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS HR_ROLER (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(200)
) DEFAULT CHARSET=utf8mb4;

ALTER TABLE HR_USER ADD COLUMN IF NOT EXISTS rolerId VARCHAR(64);

-- Console first-run organisation import: the rows ServerInitor writes beside each person it imports,
-- and the navigation assets that ServerInitor.updateMep mends
CREATE TABLE IF NOT EXISTS HR_USER_EXT (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	userid VARCHAR(64),
	isfirst INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS AUTHOR_GROUP_USER (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	groupid VARCHAR(64),
	userid VARCHAR(64)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ARTICLEFAVORITE_BASE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	fname VARCHAR(200),
	parentid VARCHAR(64),
	userid VARCHAR(64),
	memo VARCHAR(1000)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS MEP_SOURCE_ASSET (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	FILE_URI VARCHAR(500)
) DEFAULT CHARSET=utf8mb4;

-- advanced forms: field rights, right groups, and the uploaded files (ACCESSORY_BASE, filePath relative to the home)
CREATE TABLE IF NOT EXISTS ADVANCE_FORM_RIGHTS (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	formId VARCHAR(64),
	fieldId VARCHAR(64),
	groupId VARCHAR(64),
	rightdes VARCHAR(10),
	KEY idx_advance_form_rights_formid (formId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ADVANCE_FORM_RIGHTS_GROUP (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	formId VARCHAR(64),
	fname VARCHAR(200),
	buildDate DATETIME,
	KEY idx_advance_form_rights_group_formid (formId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ACCESSORY_BASE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	ownerId VARCHAR(64),
	logicName VARCHAR(255),
	filePath VARCHAR(500),
	fsize VARCHAR(50),
	uploadDate DATETIME,
	KEY idx_accessory_base_ownerid (ownerId)
) DEFAULT CHARSET=utf8mb4;

-- search and report sets: the reports, their rights, fields, search settings and totals;
-- FORM_DATA holds the values of a form filled in a flow instance, one row a field (read by MiniDynaFormHandler)
CREATE TABLE IF NOT EXISTS EXTEND_REPORT_BASE (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	reportName VARCHAR(200),
	formId VARCHAR(64),
	formType TINYINT(1) DEFAULT 0,
	reportType INT DEFAULT 0,
	reportStatus INT DEFAULT 0,
	createrId VARCHAR(64),
	createDate DATETIME,
	isDel TINYINT(1) DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS EXTEND_REPORT_AUTHOR (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	reportId VARCHAR(64),
	isAll TINYINT(1) DEFAULT 0,
	userIds TEXT,
	KEY idx_extend_report_author_reportid (reportId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS EXTEND_REPORT_FIELD (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	reportId VARCHAR(64),
	fieldName VARCHAR(200),
	aliasesFieldName VARCHAR(200),
	sumType INT,
	orderIndex INT DEFAULT 0,
	isInnerField TINYINT(1) DEFAULT 0,
	hasOrder TINYINT(1),
	KEY idx_extend_report_field_reportid (reportId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS EXTEND_REPORT_SEARCH (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	reportId VARCHAR(64),
	`condition` TEXT,
	filterList TEXT,
	rangeType INT DEFAULT 1,
	rangeValue TEXT,
	KEY idx_extend_report_search_reportid (reportId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS EXTEND_REPORT_TOTAL (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	reportId VARCHAR(64),
	orderIndex INT DEFAULT 0,
	KEY idx_extend_report_total_reportid (reportId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS FORM_DATA (
	fid VARCHAR(64) NOT NULL PRIMARY KEY,
	instanceId VARCHAR(64),
	formId VARCHAR(64),
	fieldName VARCHAR(200),
	fieldValue TEXT,
	KEY idx_form_data_instance (instanceId, formId)
) DEFAULT CHARSET=utf8mb4;
