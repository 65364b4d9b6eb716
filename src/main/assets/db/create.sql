create table Config(
    ID integer primary key autoincrement,
    DepartmentName text,
    ActivationCode text,
    TotalBeds integer,
    TotalDevices integer,
    AutoFillBedNumber integer,
    RemoteDBUrl text,
    RemoteDBAccount text,
    RemoteDBPassword text
);

create table Notice(
    ID integer primary key autoincrement,
    Notice text,
    TodayLeave text,
    TomorrowLeave text
);

create table Role(
    ID integer primary key,
    Name text
);

create table User(
    ID integer primary key autoincrement,
    Role_ID integer,
    Account text unique,
    Password text,
    Name text,
    Settings text,
    BedRange text
);

create table Bed(
    ID integer primary key,
    Number integer,
    InPatientNum text,
    Pump_ID integer,
    LastUpdateTime text
);

create table Patient(
    ID integer primary key autoincrement,
    Guid text,
    Name text,
    DocID text,
    InPatientNum text,
    Birthday text,
    Age real,
    Gender integer,
    Mobile text,
    InPatientDate text,
    OutPatientDate text,
    ServeLevel integer,
    DrugAllergy text,
    FoodType text,
    BodyTemperature real,
    Situation text,
    Doctor text,
    Nurse text,
    Medicine text,
    LastUpdateTime text
);

create table Device(
    ID integer primary key,
    Pump_ID integer unique,
    SpeedFlow integer,
    SpeedDrop integer,
    AmountInitial integer,
    AmountDropped integer,
    HeatLevel integer,
    RealTemperature integer,
    RealSpeedDrop integer,
    BottleIndex integer,
    BottleTotal integer,
    Status integer,
    Power integer,
    Mode integer,
    Model integer,
    ErrorCode integer,
    PatientName text,
    PatientDocID text,
    StartTime text,
    PauseTime text,
    LastDuration integer,
    TodayDuration integer,
    TodayFinished integer,
    LastUpdateTime text
);

create view v_user as
select u.ID, u.Role_ID, r.Name as RoleName, u.Account, u.Name, u.Settings, u.BedRange
from User u left join Role r on r.ID = u.Role_ID;

create view V_Device as
select d.ID, d.Pump_ID, d.SpeedFlow, d.SpeedDrop, d.AmountInitial, d.AmountDropped, d.HeatLevel,
    d.RealTemperature, d.RealSpeedDrop, d.BottleIndex, d.BottleTotal, d.Status, d.Power, d.Mode,
    d.Model, d.ErrorCode, d.PatientName as DevPatientName, d.PatientDocID as DevPatientDocID,
    d.StartTime, d.PauseTime, d.LastDuration, d.TodayDuration, d.TodayFinished, d.LastUpdateTime,
    b.Number, b.InPatientNum, p.ID as Patient_ID, p.Guid, p.Name, p.DocID, p.Birthday, p.Age,
    p.Gender, p.Mobile, p.InPatientDate, p.OutPatientDate, p.ServeLevel, p.DrugAllergy, p.FoodType,
    p.BodyTemperature, p.Situation, p.Doctor, p.Nurse, p.Medicine,
    case p.Gender when 0 then '男' when 1 then '女' end as GenderName,
    case d.Status when 0 then '无' when 17 then '运行' when 85 then '暂停' when 34 then '关机' end as StatusName,
    case d.Mode when 0 then '无' when 49 then '滴速' when 50 then '流速' when 51 then '手动'
        when 52 then '定时' when 53 then '恒速' when 54 then '间歇' end as ModeName,
    case when d.Model is null then null else '型号' || d.Model end as ModelName,
    case d.ErrorCode when 0 then '无' when 112 then '正常' when 113 then '漏液' when 114 then '无液滴'
        when 115 then '输液完成' when 116 then '电量低' when 117 then '电机故障' when 118 then '门未关'
        when 119 then '气泡' when 120 then '堵塞' when 121 then '电池故障' when 122 then '泵停止'
        when 123 then '管路弯折' when 124 then '滴速传感器故障' when 125 then '暂停超时'
        when 126 then '管路错误' when 127 then '速度异常' end as ErrorName
from Device d
left join Bed b on b.Pump_ID = d.Pump_ID
left join Patient p on p.InPatientNum = b.InPatientNum;

create view V_Bed as
select b.ID, b.Number, b.InPatientNum, b.Pump_ID, d.ID as Device_ID, d.SpeedFlow, d.SpeedDrop,
    d.AmountInitial, d.AmountDropped, d.HeatLevel, d.RealTemperature, d.RealSpeedDrop,
    d.BottleIndex, d.BottleTotal, d.Status, d.Power, d.Mode, d.Model, d.ErrorCode,
    d.DevPatientName as PatientName, d.DevPatientDocID as PatientDocID, d.StartTime, d.PauseTime,
    d.LastDuration, d.TodayDuration, d.TodayFinished, d.LastUpdateTime,
    p.ID as Patient_ID, p.Name, p.DocID, p.Birthday, p.Age, p.Gender, p.Mobile, p.InPatientDate,
    p.OutPatientDate, p.ServeLevel, p.DrugAllergy, p.FoodType, p.BodyTemperature, p.Situation,
    p.Doctor, p.Nurse, p.Medicine,
    case p.Gender when 0 then '男' when 1 then '女' end as GenderName,
    d.StatusName, d.ModeName, d.ModelName, d.ErrorName
from Bed b
left join V_Device d on d.Pump_ID = b.Pump_ID
left join Patient p on p.InPatientNum = b.InPatientNum;

create view v_dataQuery as
select p.DocID as 病案号, p.InPatientNum as 住院号, p.Name as 姓名, p.Age as 年龄,
    case p.Gender when 0 then '男' when 1 then '女' end as 性别, b.Number as 床号,
    p.Medicine as 药物, d.AmountInitial as 预置量, d.AmountDropped as 累计量, d.SpeedDrop as 滴速,
    d.StatusName as 状态, d.StartTime as 起始时间, d.LastDuration as 时长, d.TodayDuration as 总时长,
    d.TodayFinished as 总累计量, d.LastUpdateTime as 更新时间
from V_Device d
join Bed b on b.Pump_ID = d.Pump_ID
left join Patient p on p.InPatientNum = b.InPatientNum
