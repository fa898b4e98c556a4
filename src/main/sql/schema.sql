-- The company's database as the app's statements use it (T-SQL that H2's MSSQLServer mode also runs).
create table system (version varchar(20));
create table APP_SYSTEM (reg_appr varchar(500), regmsg varchar(500), hindimsg nvarchar(500), APPR_MSG varchar(500), expiredmsg varchar(500));
create table compmast (compcode varchar(10) primary key, compname varchar(100), othno varchar(20), partner varchar(20),
    projectkey varchar(50), add1 varchar(100), add2 varchar(100), add3 varchar(100), girno varchar(20), telno1 varchar(30),
    telno2 varchar(30), email varchar(100), web varchar(100), ftpserver varchar(100), ftplogin varchar(50), ftppasswd varchar(50),
    ftppath varchar(100));
create table app_sal_part (compcode varchar(10), imeino varchar(50), username varchar(100), mobno varchar(15), active smallint,
    regid varchar(500), createdtime datetime, modifiedtime datetime, email varchar(100), par_name varchar(100), par_code varchar(20));
create table app_notify (imeino varchar(50), notifytype varchar(5), timestamp datetime);
create table app_csf (type varchar(1), name varchar(10), tvariable varchar(50), taxtype varchar(50), sequence int);
create table app_prdlist (compcode varchar(10), notifytype varchar(5), category varchar(50), subcatg varchar(50),
    prd_code varchar(20), prd_name varchar(100), rate varchar(20), BOX varchar(20), prd_desc varchar(500));
create table app_prodmast (compcode varchar(10), prd_code varchar(20), prd_name varchar(100), prd_image varchar(100));
create table app_par_subcatg (imeino varchar(50), subcatg varchar(50), pnotify smallint);
create table app_order (compcode varchar(10), type varchar(5), ay varchar(10), billno int, suffix varchar(5), billdate datetime,
    par_code varchar(20), ser_no int, prd_code varchar(20), prd_name varchar(100), quantity numeric(12,3), box varchar(10),
    prd_unit varchar(10), of1 varchar(100), of2 varchar(100), of3 varchar(100), remarks varchar(200));
create table app_dispatch (compcode varchar(10), type varchar(5), ay varchar(10), billno int, suffix varchar(5), billdate datetime,
    par_code varchar(20), ser_no int, prd_code varchar(20), prd_name varchar(100), quantity numeric(12,3), box varchar(10),
    prd_unit varchar(10), of1 varchar(100), of2 varchar(100), of3 varchar(100), remarks varchar(200));
create table app_booking (billno int identity(1,1) primary key, compcode varchar(10), imeino varchar(50), btype varchar(1),
    billdate datetime, prd_code varchar(20), prd_name varchar(100), par_name varchar(100), quantity numeric(12,2), rate numeric(12,2));
create table app_feedback (compcode varchar(10), imeino varchar(50), feedbackdate datetime, name varchar(100), mobno varchar(15),
    comments varchar(1000));

insert into system (version) values ('1');
-- Screens: type 'N' maps a notice code to its screen, type 'C' the screen that follows a category.
insert into app_csf (type, name, tvariable, taxtype, sequence) values
    ('N', 'I', 'catg', 'Items', 1), ('N', 'D', 'catg', 'Designs', 2), ('N', 'N', 'mdifa', 'Notices', 3),
    ('N', 'O', 'trans_list', 'Orders', 4), ('N', 'E', 'trans_list', 'Dispatches', 5),
    ('N', 'C', 'feedback', 'Contact Us', 6), ('N', 'F', 'feedback', 'Feedback', 7),
    ('C', 'I', 'subcatg', null, null), ('C', 'D', 'PrdGrid', null, null);
