-- MC database schema, the tables and rows that the MC setup and self-upgrade read and write.
-- Written for both MySQL/MariaDB and PostgreSQL; mc.dump is made from this file (see README.md).

DROP TABLE IF EXISTS t_mc_dbconnection;
CREATE TABLE t_mc_dbconnection (
    FID BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fenable CHAR(1),
    fcreatetime TIMESTAMP NULL DEFAULT NULL,
    fmodifytime TIMESTAMP NULL DEFAULT NULL,
    fmasterid BIGINT,
    fdbtype VARCHAR(50),
    fip VARCHAR(255),
    fport INT,
    fusername VARCHAR(100),
    fpassword VARCHAR(255),
    finstancename VARCHAR(100),
    fiscluster CHAR(1) DEFAULT '0'
);

DROP TABLE IF EXISTS t_mc_dbconnection_l;
CREATE TABLE t_mc_dbconnection_l (
    FPKID VARCHAR(36) NOT NULL PRIMARY KEY,
    FID BIGINT NOT NULL,
    FLocaleID VARCHAR(10),
    fname VARCHAR(100)
);

DROP TABLE IF EXISTS t_mc_dbconnection_urls;
CREATE TABLE t_mc_dbconnection_urls (
    FID BIGINT NOT NULL,
    FEntryId BIGINT NOT NULL PRIMARY KEY,
    FSeq INT,
    fip VARCHAR(255),
    fport INT
);

DROP TABLE IF EXISTS t_mc_selfconf;
CREATE TABLE t_mc_selfconf (
    FID BIGINT NOT NULL PRIMARY KEY,
    fvalue TEXT
);

DROP TABLE IF EXISTS t_mc_selfconf_l;
CREATE TABLE t_mc_selfconf_l (
    FPKID VARCHAR(36) NOT NULL PRIMARY KEY,
    FID BIGINT NOT NULL,
    FLocaleID VARCHAR(10),
    fkey VARCHAR(100)
);

DROP TABLE IF EXISTS t_mc_commonconf;
CREATE TABLE t_mc_commonconf (
    FID BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) NOT NULL,
    fvalue TEXT
);
INSERT INTO t_mc_commonconf (FID, fnumber, fvalue) VALUES (1, 'mc.server.url', '');

DROP TABLE IF EXISTS T_MC_DATACENTERVERSIONS;
CREATE TABLE T_MC_DATACENTERVERSIONS (
    FID BIGINT NOT NULL PRIMARY KEY,
    FDATACENTERID BIGINT NOT NULL,
    FPRODUCTNUMBER VARCHAR(50) NOT NULL,
    FVERSION VARCHAR(50)
);
INSERT INTO T_MC_DATACENTERVERSIONS (FID, FDATACENTERID, FPRODUCTNUMBER, FVERSION) VALUES (1, 0, 'cosmic_bos', '6.0.001');
INSERT INTO T_MC_DATACENTERVERSIONS (FID, FDATACENTERID, FPRODUCTNUMBER, FVERSION) VALUES (2, 0, 'cosmic_mc', '6.0.001');

DROP TABLE IF EXISTS T_MC_AUDIT_LOG;
CREATE TABLE T_MC_AUDIT_LOG (
    FID BIGINT NOT NULL PRIMARY KEY,
    FUSERID BIGINT,
    FMODIFYBILLNO VARCHAR(100),
    FBIZOBJNAME VARCHAR(100),
    FMODIFYBILLID BIGINT,
    FOPDATE TIMESTAMP NULL DEFAULT NULL,
    FOPNAME VARCHAR(50),
    FOPDESC VARCHAR(255),
    FMODIFYCONTENT VARCHAR(500),
    FBIZOBJNUMBER VARCHAR(100)
);
