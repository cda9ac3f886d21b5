--liquibase formatted sql

--changeset delta:030-sign-option
-- The signing scheme that the conveyor registers its reports with (ShellReportRegisterDto.signOptionId = 3);
-- /report-reestr-api refuses a report whose sign option is not in this table.
insert into uncl_core.sign_option (id, name, actual) values (3, 'Схема подписания отчетов конвейера', 1);
