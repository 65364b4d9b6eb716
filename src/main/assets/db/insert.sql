insert into Config(ID, DepartmentName, TotalBeds, TotalDevices, AutoFillBedNumber)
values(1, '病区', 0, 1, 1);

insert into Notice(ID, Notice, TodayLeave, TomorrowLeave) values(1, '', '', '');

insert into Role(ID, Name) values(1, '管理员')
