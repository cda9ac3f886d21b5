--liquibase formatted sql

--changeset delta:030-sign-option
-- The signing scheme that the conveyor registers its reports with (ShellReportRegisterDto.signOptionId = 3);
-- /report-reestr-api refuses a report whose sign option is not in this table.
insert into uncl_core.sign_option (id, name, actual) values (3, 'Схема подписания отчетов конвейера', 1);

--changeset delta:030-sign-option-16
-- The scheme SignOptionServiceImpl.deleteSigner17BySignOption16 knows: signers 1 and 2 and role 17, whose
-- signature is dropped once 1 and 2 have signed.
insert into uncl_core.sign_option (id, name, actual) values (16, 'Руководитель и главный бухгалтер', 1);
insert into uncl_core.sign_option_roles (id, sign_option_id, sign_type_role_id) values (161, 16, 1), (162, 16, 2), (163, 16, 17);
