-- Stand-in for the user database of another product; sample rows go in only while users is empty.
create table if not exists users(id int primary key, username varchar(64) unique, password varchar(64), credentials_id int, authenticator_type varchar(32));
create table if not exists user_roles(username varchar(64), credentials_id int, role_name varchar(64));
create table if not exists roles_permissions(role_name varchar(64), permission varchar(128));
insert into user_roles select * from (values ('admin', 1, 'Admin'), ('user', 1, 'User')) where not exists(select 1 from users);
insert into roles_permissions select * from (values ('Admin', '*'), ('User', 'report:read')) where not exists(select 1 from users);
insert into users select * from (values (1, 'admin', 'secret', 1, 'local'), (2, 'user', 'password', 1, 'local')) where not exists(select 1 from users);
