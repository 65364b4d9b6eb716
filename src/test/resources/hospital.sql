create database if not exists db_his default character set utf8mb4;
use db_his;
drop table if exists v_ShuYeBaoJing;
create table v_ShuYeBaoJing(
    patient_name varchar(50), inp_no varchar(20), patient_id varchar(20), birthday varchar(20),
    nianling varchar(10), sex varchar(4), in_time varchar(20), out_time varchar(20),
    nurse_level varchar(20), yaowuguomin varchar(50), yinshi varchar(50), tiwen varchar(10),
    zhuangkuang varchar(50), doctor varchar(20), nurse varchar(20), yaoye varchar(50),
    deptName varchar(20), bed_name varchar(10)
) default character set utf8mb4;
insert into v_ShuYeBaoJing values
('孙七', 'ZY100', 'P100', '1960-05-01', '66', '女', '2026-12-01', '', '二级护理', '青霉素', '普食', '36.8', '平稳', '周医生', '吴护士', '葡萄糖', '内科', '2'),
('钱八', 'ZY200', 'P200', '1975-03-02', null, '男', '2026-12-02', '', '一级护理', '', '流食', null, '发热', '郑医生', '王护士', '生理盐水', '内科', '5');
create user if not exists 'developer'@'127.0.0.1' identified by '<password>';
create user if not exists 'developer'@'localhost' identified by '<password>';
grant select on db_his.* to 'developer'@'127.0.0.1';
grant select on db_his.* to 'developer'@'localhost';
