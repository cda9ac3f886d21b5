--liquibase formatted sql

--changeset delta:010-report-agreement-state
-- The report's agreement state that the conveyor sends (PUT /report-reestr-api/agreements).
alter table uncl_core.report add column rep_agreement_state int4;
