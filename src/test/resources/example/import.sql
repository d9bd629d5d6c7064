# Run by SqlImportListener after login, one statement a line; a select that finds rows ends it.
create table if not exists NOTE (ID bigint primary key, TITLE varchar(100))
select ID from NOTE
insert into NOTE values (1, 'imported at login')
insert into NOTE values (2, 'imported too')
