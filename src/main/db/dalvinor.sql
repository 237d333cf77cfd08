-- Schema and seed of the bundled database res/raw/dalvinor, opened by com.DalreVio.DbTool.
-- Build: sqlite3 out.db ".read src/main/db/dalvinor.sql". Callers read cursors by column position,
-- so the column order below is the contract. Version 1 = DbTool.DATABASE_VERSION.
PRAGMA user_version = 1;
BEGIN;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Daily action log: SelectLog/InsertLog, positional insert of exactly 3 values.
CREATE TABLE userlog (logdate TEXT, logaction TEXT, matchnumber TEXT);

-- Liked users (insertMyAndroids; MyInfoMain reads columns 0-8).
CREATE TABLE MyAndroids (email TEXT, firstlastname TEXT, sexage TEXT, location TEXT, mobile TEXT,
  words TEXT, likenum TEXT, appnumber TEXT, userimg TEXT);

-- Saved courts: AddMycourt inserts 5 positional values.
CREATE TABLE mycourt (name TEXT, address TEXT, telephone TEXT, remark1 TEXT, remark2 TEXT);

-- Districts of a city (classname = city as the screen shows it, prefix stripped) and, with classname '',
-- the players that insertplayerbybatch writes as ('',0,name,'','',''). Column 2 is the name.
CREATE TABLE subclassification (id TEXT, type INTEGER, name TEXT, classname TEXT, remark1 TEXT, remark2 TEXT);

-- Cities. Column 2 English name, column 4 Chinese name, each shown with a one-character prefix ('·')
-- that the pickers drop with substring(1). description is the sort key; at most 49 rows.
CREATE TABLE classification (classno INTEGER, classphoto TEXT, name TEXT, description TEXT, cname TEXT);

-- Message caches (insertmessagebybatch / insertallmessagebybatch; column 13 is read as uname).
CREATE TABLE messageinfo (mid TEXT, type TEXT, iemail TEXT, iname TEXT, uemail TEXT, ilogo TEXT, image TEXT,
  title TEXT, message TEXT, mwhen TEXT, mwhere TEXT, url TEXT, mtime TEXT, remark1 TEXT, remark2 TEXT);
CREATE TABLE allmessageinfo (mid TEXT, type TEXT, iemail TEXT, iname TEXT, uemail TEXT, ilogo TEXT, image TEXT,
  title TEXT, message TEXT, mwhen TEXT, mwhere TEXT, url TEXT, mtime TEXT, remark1 TEXT, remark2 TEXT);

-- User cache (insertuserbybatch; lists read 17 as birthday and 18 as class).
CREATE TABLE userinfo (ID TEXT, email TEXT, password TEXT, firstname TEXT, lastname TEXT, image TEXT,
  country TEXT, state TEXT, city TEXT, age TEXT, sex TEXT, cellphone TEXT, something TEXT, uploadtime TEXT,
  likenumber TEXT, appnumber TEXT, fromtype TEXT, remark1 TEXT, remark2 TEXT);

-- Shared apps cache (insertappbybatch).
CREATE TABLE appinfo (ID TEXT, email TEXT, appname TEXT, packagename TEXT, image TEXT, message TEXT,
  sharedtime TEXT, fromtype TEXT, remark1 TEXT, remark2 TEXT);

-- Countries (language = the country's main language; SelectCountry("") lists all) and their states.
CREATE TABLE countrylan (country TEXT, language TEXT);
CREATE TABLE countrystate (country TEXT, state TEXT);

-- Subway lines (LinesList picker reads column 1) and stations (SelectStation(lineno) by stationno:
-- 1 icon file ending in a line drawable name + ".png", 3 station, 4 description, 6 first-last train,
-- 11 address for the map).
CREATE TABLE swlines (id INTEGER, lineno TEXT);
CREATE TABLE swstations (id INTEGER, icon TEXT, lineno TEXT, station TEXT, description TEXT,
  stationno INTEGER, stoptime TEXT, city TEXT, district TEXT, telephone TEXT, remark TEXT, address TEXT);

CREATE TABLE takephotonumber (tpnumber INTEGER);
INSERT INTO takephotonumber VALUES (0);

INSERT INTO classification VALUES
(1,'','·Beijing','01','·北京'),
(2,'','·Shanghai','02','·上海'),
(3,'','·Guangzhou','03','·广州'),
(4,'','·Shenzhen','04','·深圳');

-- Districts by English city name (R.string.chinese is "0", so the pickers show column 2).
INSERT INTO subclassification VALUES
('1',1,'Dongcheng','Beijing','',''),('2',1,'Xicheng','Beijing','',''),('3',1,'Chaoyang','Beijing','',''),
('4',1,'Haidian','Beijing','',''),('5',1,'Fengtai','Beijing','',''),('6',1,'Shijingshan','Beijing','',''),
('7',1,'Huangpu','Shanghai','',''),('8',1,'Xuhui','Shanghai','',''),('9',1,'Changning','Shanghai','',''),
('10',1,'Jingan','Shanghai','',''),('11',1,'Putuo','Shanghai','',''),('12',1,'Pudong','Shanghai','',''),
('13',1,'Yuexiu','Guangzhou','',''),('14',1,'Liwan','Guangzhou','',''),('15',1,'Haizhu','Guangzhou','',''),
('16',1,'Tianhe','Guangzhou','',''),('17',1,'Baiyun','Guangzhou','',''),('18',1,'Panyu','Guangzhou','',''),
('19',1,'Futian','Shenzhen','',''),('20',1,'Luohu','Shenzhen','',''),('21',1,'Nanshan','Shenzhen','',''),
('22',1,'Baoan','Shenzhen','',''),('23',1,'Longgang','Shenzhen','',''),('24',1,'Yantian','Shenzhen','','');

INSERT INTO countrylan VALUES
('Australia','English'),('Canada','English'),('China','Chinese'),('United Kingdom','English'),('United States','English');
INSERT INTO countrystate VALUES
('China','Beijing'),('China','Shanghai'),('China','Guangdong'),('China','Tianjin'),('China','Zhejiang'),('China','Jiangsu'),
('United States','California'),('United States','New York'),('United States','Texas'),('United States','Washington'),
('United States','Illinois'),('United States','Florida'),
('Canada','Ontario'),('Canada','Quebec'),('Canada','British Columbia'),('Canada','Alberta'),
('United Kingdom','England'),('United Kingdom','Scotland'),('United Kingdom','Wales'),('United Kingdom','Northern Ireland'),
('Australia','New South Wales'),('Australia','Victoria'),('Australia','Queensland'),('Australia','Western Australia');

-- Beijing subway. Icon names: <line color>line + b(egin)/m(iddle)/e(nd), t = transfer station.
INSERT INTO swlines VALUES (1,'Line 1'),(2,'Line 2'),(3,'Line 5'),(4,'Line 10'),(5,'Line 13');
-- Line 1 (23 stations)
INSERT INTO swstations VALUES
(1,'bj1_01_redlineb.png','Line 1','Pingguoyuan','',1,'05:05-22:40','Beijing','','','','Pingguoyuan Station, Beijing'),
(2,'bj1_02_redlinem.png','Line 1','Gucheng','',2,'05:07-22:42','Beijing','','','','Gucheng Station, Beijing'),
(3,'bj1_03_redlinem.png','Line 1','Bajiao Amusement Park','',3,'05:09-22:44','Beijing','','','','Bajiao Amusement Park Station, Beijing'),
(4,'bj1_04_redlinem.png','Line 1','Babaoshan','',4,'05:11-22:46','Beijing','','','','Babaoshan Station, Beijing'),
(5,'bj1_05_redlinem.png','Line 1','Yuquanlu','',5,'05:13-22:48','Beijing','','','','Yuquanlu Station, Beijing'),
(6,'bj1_06_redlinem.png','Line 1','Wukesong','',6,'05:15-22:50','Beijing','','','','Wukesong Station, Beijing'),
(7,'bj1_07_redlinem.png','Line 1','Wanshoulu','',7,'05:17-22:52','Beijing','','','','Wanshoulu Station, Beijing'),
(8,'bj1_08_redlinemt.png','Line 1','Gongzhufen','Transfer to Line 10',8,'05:19-22:54','Beijing','','','','Gongzhufen Station, Beijing'),
(9,'bj1_09_redlinemt.png','Line 1','Military Museum','Transfer to Line 9',9,'05:21-22:56','Beijing','','','','Military Museum Station, Beijing'),
(10,'bj1_10_redlinem.png','Line 1','Muxidi','',10,'05:23-22:58','Beijing','','','','Muxidi Station, Beijing'),
(11,'bj1_11_redlinem.png','Line 1','Nanlishilu','',11,'05:25-23:00','Beijing','','','','Nanlishilu Station, Beijing'),
(12,'bj1_12_redlinemt.png','Line 1','Fuxingmen','Transfer to Line 2',12,'05:27-23:02','Beijing','','','','Fuxingmen Station, Beijing'),
(13,'bj1_13_redlinemt.png','Line 1','Xidan','Transfer to Line 4',13,'05:29-23:04','Beijing','','','','Xidan Station, Beijing'),
(14,'bj1_14_redlinem.png','Line 1','Tian''anmen West','',14,'05:31-23:06','Beijing','','','','Tian''anmen West Station, Beijing'),
(15,'bj1_15_redlinem.png','Line 1','Tian''anmen East','',15,'05:33-23:08','Beijing','','','','Tian''anmen East Station, Beijing'),
(16,'bj1_16_redlinem.png','Line 1','Wangfujing','',16,'05:35-23:10','Beijing','','','','Wangfujing Station, Beijing'),
(17,'bj1_17_redlinemt.png','Line 1','Dongdan','Transfer to Line 5',17,'05:37-23:12','Beijing','','','','Dongdan Station, Beijing'),
(18,'bj1_18_redlinemt.png','Line 1','Jianguomen','Transfer to Line 2',18,'05:39-23:14','Beijing','','','','Jianguomen Station, Beijing'),
(19,'bj1_19_redlinem.png','Line 1','Yong''anli','',19,'05:41-23:16','Beijing','','','','Yong''anli Station, Beijing'),
(20,'bj1_20_redlinemt.png','Line 1','Guomao','Transfer to Line 10',20,'05:43-23:18','Beijing','','','','Guomao Station, Beijing'),
(21,'bj1_21_redlinem.png','Line 1','Dawanglu','',21,'05:45-23:20','Beijing','','','','Dawanglu Station, Beijing'),
(22,'bj1_22_redlinem.png','Line 1','Sihui','',22,'05:47-23:22','Beijing','','','','Sihui Station, Beijing'),
(23,'bj1_23_redlinee.png','Line 1','Sihui East','',23,'05:49-23:24','Beijing','','','','Sihui East Station, Beijing');
-- Line 2 (18 stations)
INSERT INTO swstations VALUES
(24,'bj2_01_bluelinebt.png','Line 2','Xizhimen','Transfer to Line 4 / Line 13',1,'05:03-22:40','Beijing','','','','Xizhimen Station, Beijing'),
(25,'bj2_02_bluelinem.png','Line 2','Jishuitan','',2,'05:05-22:42','Beijing','','','','Jishuitan Station, Beijing'),
(26,'bj2_03_bluelinemt.png','Line 2','Gulou Dajie','Transfer to Line 8',3,'05:07-22:44','Beijing','','','','Gulou Dajie Station, Beijing'),
(27,'bj2_04_bluelinem.png','Line 2','Andingmen','',4,'05:09-22:46','Beijing','','','','Andingmen Station, Beijing'),
(28,'bj2_05_bluelinemt.png','Line 2','Yonghegong','Transfer to Line 5',5,'05:11-22:48','Beijing','','','','Yonghegong Station, Beijing'),
(29,'bj2_06_bluelinemt.png','Line 2','Dongzhimen','Transfer to Line 13',6,'05:13-22:50','Beijing','','','','Dongzhimen Station, Beijing'),
(30,'bj2_07_bluelinem.png','Line 2','Dongsi Shitiao','',7,'05:15-22:52','Beijing','','','','Dongsi Shitiao Station, Beijing'),
(31,'bj2_08_bluelinemt.png','Line 2','Chaoyangmen','Transfer to Line 6',8,'05:17-22:54','Beijing','','','','Chaoyangmen Station, Beijing'),
(32,'bj2_09_bluelinemt.png','Line 2','Jianguomen','Transfer to Line 1',9,'05:19-22:56','Beijing','','','','Jianguomen Station, Beijing'),
(33,'bj2_10_bluelinem.png','Line 2','Beijing Railway Station','',10,'05:21-22:58','Beijing','','','','Beijing Railway Station Station, Beijing'),
(34,'bj2_11_bluelinemt.png','Line 2','Chongwenmen','Transfer to Line 5',11,'05:23-23:00','Beijing','','','','Chongwenmen Station, Beijing'),
(35,'bj2_12_bluelinem.png','Line 2','Qianmen','',12,'05:25-23:02','Beijing','','','','Qianmen Station, Beijing'),
(36,'bj2_13_bluelinem.png','Line 2','Hepingmen','',13,'05:27-23:04','Beijing','','','','Hepingmen Station, Beijing'),
(37,'bj2_14_bluelinemt.png','Line 2','Xuanwumen','Transfer to Line 4',14,'05:29-23:06','Beijing','','','','Xuanwumen Station, Beijing'),
(38,'bj2_15_bluelinem.png','Line 2','Changchunjie','',15,'05:31-23:08','Beijing','','','','Changchunjie Station, Beijing'),
(39,'bj2_16_bluelinemt.png','Line 2','Fuxingmen','Transfer to Line 1',16,'05:33-23:10','Beijing','','','','Fuxingmen Station, Beijing'),
(40,'bj2_17_bluelinem.png','Line 2','Fuchengmen','',17,'05:35-23:12','Beijing','','','','Fuchengmen Station, Beijing'),
(41,'bj2_18_bluelineet.png','Line 2','Chegongzhuang','Transfer to Line 6',18,'05:37-23:14','Beijing','','','','Chegongzhuang Station, Beijing');
-- Line 5 (23 stations)
INSERT INTO swstations VALUES
(42,'bj5_01_purplelineb.png','Line 5','Tiantongyuan North','',1,'04:59-22:40','Beijing','','','','Tiantongyuan North Station, Beijing'),
(43,'bj5_02_purplelinem.png','Line 5','Tiantongyuan','',2,'05:01-22:42','Beijing','','','','Tiantongyuan Station, Beijing'),
(44,'bj5_03_purplelinem.png','Line 5','Tiantongyuan South','',3,'05:03-22:44','Beijing','','','','Tiantongyuan South Station, Beijing'),
(45,'bj5_04_purplelinemt.png','Line 5','Lishuiqiao','Transfer to Line 13',4,'05:05-22:46','Beijing','','','','Lishuiqiao Station, Beijing'),
(46,'bj5_05_purplelinem.png','Line 5','Lishuiqiao South','',5,'05:07-22:48','Beijing','','','','Lishuiqiao South Station, Beijing'),
(47,'bj5_06_purplelinem.png','Line 5','Beiyuanlu North','',6,'05:09-22:50','Beijing','','','','Beiyuanlu North Station, Beijing'),
(48,'bj5_07_purplelinemt.png','Line 5','Datunlu East','Transfer to Line 15',7,'05:11-22:52','Beijing','','','','Datunlu East Station, Beijing'),
(49,'bj5_08_purplelinem.png','Line 5','Huixinxijie Beikou','',8,'05:13-22:54','Beijing','','','','Huixinxijie Beikou Station, Beijing'),
(50,'bj5_09_purplelinemt.png','Line 5','Huixinxijie Nankou','Transfer to Line 10',9,'05:15-22:56','Beijing','','','','Huixinxijie Nankou Station, Beijing'),
(51,'bj5_10_purplelinem.png','Line 5','Hepingxiqiao','',10,'05:17-22:58','Beijing','','','','Hepingxiqiao Station, Beijing'),
(52,'bj5_11_purplelinem.png','Line 5','Hepingli Beijie','',11,'05:19-23:00','Beijing','','','','Hepingli Beijie Station, Beijing'),
(53,'bj5_12_purplelinemt.png','Line 5','Yonghegong','Transfer to Line 2',12,'05:21-23:02','Beijing','','','','Yonghegong Station, Beijing'),
(54,'bj5_13_purplelinem.png','Line 5','Beixinqiao','',13,'05:23-23:04','Beijing','','','','Beixinqiao Station, Beijing'),
(55,'bj5_14_purplelinem.png','Line 5','Zhangzizhonglu','',14,'05:25-23:06','Beijing','','','','Zhangzizhonglu Station, Beijing'),
(56,'bj5_15_purplelinemt.png','Line 5','Dongsi','Transfer to Line 6',15,'05:27-23:08','Beijing','','','','Dongsi Station, Beijing'),
(57,'bj5_16_purplelinem.png','Line 5','Dengshikou','',16,'05:29-23:10','Beijing','','','','Dengshikou Station, Beijing'),
(58,'bj5_17_purplelinemt.png','Line 5','Dongdan','Transfer to Line 1',17,'05:31-23:12','Beijing','','','','Dongdan Station, Beijing'),
(59,'bj5_18_purplelinemt.png','Line 5','Chongwenmen','Transfer to Line 2',18,'05:33-23:14','Beijing','','','','Chongwenmen Station, Beijing'),
(60,'bj5_19_purplelinemt.png','Line 5','Ciqikou','Transfer to Line 7',19,'05:35-23:16','Beijing','','','','Ciqikou Station, Beijing'),
(61,'bj5_20_purplelinem.png','Line 5','Tiantan Dongmen','',20,'05:37-23:18','Beijing','','','','Tiantan Dongmen Station, Beijing'),
(62,'bj5_21_purplelinemt.png','Line 5','Puhuangyu','Transfer to Line 14',21,'05:39-23:20','Beijing','','','','Puhuangyu Station, Beijing'),
(63,'bj5_22_purplelinem.png','Line 5','Liujiayao','',22,'05:41-23:22','Beijing','','','','Liujiayao Station, Beijing'),
(64,'bj5_23_purplelineet.png','Line 5','Songjiazhuang','Transfer to Line 10',23,'05:43-23:24','Beijing','','','','Songjiazhuang Station, Beijing');
-- Line 10 (45 stations)
INSERT INTO swstations VALUES
(65,'bj10_01_greenlineb.png','Line 10','Bagou','',1,'04:58-22:40','Beijing','','','','Bagou Station, Beijing'),
(66,'bj10_02_greenlinem.png','Line 10','Suzhoujie','',2,'05:00-22:42','Beijing','','','','Suzhoujie Station, Beijing'),
(67,'bj10_03_greenlinemt.png','Line 10','Haidian Huangzhuang','Transfer to Line 4',3,'05:02-22:44','Beijing','','','','Haidian Huangzhuang Station, Beijing'),
(68,'bj10_04_greenlinem.png','Line 10','Zhichunli','',4,'05:04-22:46','Beijing','','','','Zhichunli Station, Beijing'),
(69,'bj10_05_greenlinemt.png','Line 10','Zhichunlu','Transfer to Line 13',5,'05:06-22:48','Beijing','','','','Zhichunlu Station, Beijing'),
(70,'bj10_06_greenlinem.png','Line 10','Xitucheng','',6,'05:08-22:50','Beijing','','','','Xitucheng Station, Beijing'),
(71,'bj10_07_greenlinem.png','Line 10','Mudanyuan','',7,'05:10-22:52','Beijing','','','','Mudanyuan Station, Beijing'),
(72,'bj10_08_greenlinem.png','Line 10','Jiandemen','',8,'05:12-22:54','Beijing','','','','Jiandemen Station, Beijing'),
(73,'bj10_09_greenlinemt.png','Line 10','Beitucheng','Transfer to Line 8',9,'05:14-22:56','Beijing','','','','Beitucheng Station, Beijing'),
(74,'bj10_10_greenlinem.png','Line 10','Anzhenmen','',10,'05:16-22:58','Beijing','','','','Anzhenmen Station, Beijing'),
(75,'bj10_11_greenlinemt.png','Line 10','Huixinxijie Nankou','Transfer to Line 5',11,'05:18-23:00','Beijing','','','','Huixinxijie Nankou Station, Beijing'),
(76,'bj10_12_greenlinemt.png','Line 10','Shaoyaoju','Transfer to Line 13',12,'05:20-23:02','Beijing','','','','Shaoyaoju Station, Beijing'),
(77,'bj10_13_greenlinem.png','Line 10','Taiyanggong','',13,'05:22-23:04','Beijing','','','','Taiyanggong Station, Beijing'),
(78,'bj10_14_greenlinem.png','Line 10','Sanyuanqiao','',14,'05:24-23:06','Beijing','','','','Sanyuanqiao Station, Beijing'),
(79,'bj10_15_greenlinem.png','Line 10','Liangmaqiao','',15,'05:26-23:08','Beijing','','','','Liangmaqiao Station, Beijing'),
(80,'bj10_16_greenlinem.png','Line 10','Agricultural Exhibition Center','',16,'05:28-23:10','Beijing','','','','Agricultural Exhibition Center Station, Beijing'),
(81,'bj10_17_greenlinem.png','Line 10','Tuanjiehu','',17,'05:30-23:12','Beijing','','','','Tuanjiehu Station, Beijing'),
(82,'bj10_18_greenlinemt.png','Line 10','Hujialou','Transfer to Line 6',18,'05:32-23:14','Beijing','','','','Hujialou Station, Beijing'),
(83,'bj10_19_greenlinem.png','Line 10','Jintai Xizhao','',19,'05:34-23:16','Beijing','','','','Jintai Xizhao Station, Beijing'),
(84,'bj10_20_greenlinemt.png','Line 10','Guomao','Transfer to Line 1',20,'05:36-23:18','Beijing','','','','Guomao Station, Beijing'),
(85,'bj10_21_greenlinem.png','Line 10','Shuangjing','',21,'05:38-23:20','Beijing','','','','Shuangjing Station, Beijing'),
(86,'bj10_22_greenlinem.png','Line 10','Jinsong','',22,'05:40-23:22','Beijing','','','','Jinsong Station, Beijing'),
(87,'bj10_23_greenlinem.png','Line 10','Panjiayuan','',23,'05:42-23:24','Beijing','','','','Panjiayuan Station, Beijing'),
(88,'bj10_24_greenlinemt.png','Line 10','Shilihe','Transfer to Line 14',24,'05:44-23:26','Beijing','','','','Shilihe Station, Beijing'),
(89,'bj10_25_greenlinem.png','Line 10','Fenzhongsi','',25,'05:46-23:28','Beijing','','','','Fenzhongsi Station, Beijing'),
(90,'bj10_26_greenlinem.png','Line 10','Chengshousi','',26,'05:48-23:30','Beijing','','','','Chengshousi Station, Beijing'),
(91,'bj10_27_greenlinemt.png','Line 10','Songjiazhuang','Transfer to Line 5',27,'05:50-23:32','Beijing','','','','Songjiazhuang Station, Beijing'),
(92,'bj10_28_greenlinem.png','Line 10','Shiliuzhuang','',28,'05:52-23:34','Beijing','','','','Shiliuzhuang Station, Beijing'),
(93,'bj10_29_greenlinem.png','Line 10','Dahongmen','',29,'05:54-23:36','Beijing','','','','Dahongmen Station, Beijing'),
(94,'bj10_30_greenlinem.png','Line 10','Jiaomen East','',30,'05:56-23:38','Beijing','','','','Jiaomen East Station, Beijing'),
(95,'bj10_31_greenlinemt.png','Line 10','Jiaomen West','Transfer to Line 4',31,'05:58-23:40','Beijing','','','','Jiaomen West Station, Beijing'),
(96,'bj10_32_greenlinem.png','Line 10','Caoqiao','',32,'06:00-23:42','Beijing','','','','Caoqiao Station, Beijing'),
(97,'bj10_33_greenlinem.png','Line 10','Jijiamiao','',33,'06:02-23:44','Beijing','','','','Jijiamiao Station, Beijing'),
(98,'bj10_34_greenlinem.png','Line 10','Shoujingmao','',34,'06:04-23:46','Beijing','','','','Shoujingmao Station, Beijing'),
(99,'bj10_35_greenlinem.png','Line 10','Fengtai Railway Station','',35,'06:06-23:48','Beijing','','','','Fengtai Railway Station Station, Beijing'),
(100,'bj10_36_greenlinem.png','Line 10','Niwa','',36,'06:08-23:50','Beijing','','','','Niwa Station, Beijing'),
(101,'bj10_37_greenlinemt.png','Line 10','Xiju','Transfer to Line 9',37,'06:10-23:52','Beijing','','','','Xiju Station, Beijing'),
(102,'bj10_38_greenlinem.png','Line 10','Liuliqiao','',38,'06:12-23:54','Beijing','','','','Liuliqiao Station, Beijing'),
(103,'bj10_39_greenlinem.png','Line 10','Lianhuaqiao','',39,'06:14-23:56','Beijing','','','','Lianhuaqiao Station, Beijing'),
(104,'bj10_40_greenlinemt.png','Line 10','Gongzhufen','Transfer to Line 1',40,'06:16-23:58','Beijing','','','','Gongzhufen Station, Beijing'),
(105,'bj10_41_greenlinem.png','Line 10','Xidiaoyutai','',41,'06:18-00:00','Beijing','','','','Xidiaoyutai Station, Beijing'),
(106,'bj10_42_greenlinemt.png','Line 10','Cishousi','Transfer to Line 6',42,'06:20-00:02','Beijing','','','','Cishousi Station, Beijing'),
(107,'bj10_43_greenlinem.png','Line 10','Chedaogou','',43,'06:22-00:04','Beijing','','','','Chedaogou Station, Beijing'),
(108,'bj10_44_greenlinem.png','Line 10','Changchunqiao','',44,'06:24-00:06','Beijing','','','','Changchunqiao Station, Beijing'),
(109,'bj10_45_greenlinee.png','Line 10','Huoqiying','',45,'06:26-00:08','Beijing','','','','Huoqiying Station, Beijing');
-- Line 13 (16 stations)
INSERT INTO swstations VALUES
(110,'bj13_01_goldlinebt.png','Line 13','Xizhimen','Transfer to Line 2 / Line 4',1,'05:30-22:40','Beijing','','','','Xizhimen Station, Beijing'),
(111,'bj13_02_goldlinem.png','Line 13','Dazhongsi','',2,'05:32-22:42','Beijing','','','','Dazhongsi Station, Beijing'),
(112,'bj13_03_goldlinemt.png','Line 13','Zhichunlu','Transfer to Line 10',3,'05:34-22:44','Beijing','','','','Zhichunlu Station, Beijing'),
(113,'bj13_04_goldlinem.png','Line 13','Wudaokou','',4,'05:36-22:46','Beijing','','','','Wudaokou Station, Beijing'),
(114,'bj13_05_goldlinem.png','Line 13','Shangdi','',5,'05:38-22:48','Beijing','','','','Shangdi Station, Beijing'),
(115,'bj13_06_goldlinem.png','Line 13','Xi''erqi','',6,'05:40-22:50','Beijing','','','','Xi''erqi Station, Beijing'),
(116,'bj13_07_goldlinem.png','Line 13','Longze','',7,'05:42-22:52','Beijing','','','','Longze Station, Beijing'),
(117,'bj13_08_goldlinem.png','Line 13','Huilongguan','',8,'05:44-22:54','Beijing','','','','Huilongguan Station, Beijing'),
(118,'bj13_09_goldlinemt.png','Line 13','Huoying','Transfer to Line 8',9,'05:46-22:56','Beijing','','','','Huoying Station, Beijing'),
(119,'bj13_10_goldlinemt.png','Line 13','Lishuiqiao','Transfer to Line 5',10,'05:48-22:58','Beijing','','','','Lishuiqiao Station, Beijing'),
(120,'bj13_11_goldlinem.png','Line 13','Beiyuan','',11,'05:50-23:00','Beijing','','','','Beiyuan Station, Beijing'),
(121,'bj13_12_goldlinemt.png','Line 13','Wangjing West','Transfer to Line 15',12,'05:52-23:02','Beijing','','','','Wangjing West Station, Beijing'),
(122,'bj13_13_goldlinemt.png','Line 13','Shaoyaoju','Transfer to Line 10',13,'05:54-23:04','Beijing','','','','Shaoyaoju Station, Beijing'),
(123,'bj13_14_goldlinem.png','Line 13','Guangximen','',14,'05:56-23:06','Beijing','','','','Guangximen Station, Beijing'),
(124,'bj13_15_goldlinem.png','Line 13','Liufang','',15,'05:58-23:08','Beijing','','','','Liufang Station, Beijing'),
(125,'bj13_16_goldlineet.png','Line 13','Dongzhimen','Transfer to Line 2',16,'06:00-23:10','Beijing','','','','Dongzhimen Station, Beijing');

COMMIT;
