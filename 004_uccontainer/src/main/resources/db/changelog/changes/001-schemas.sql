--liquibase formatted sql

--changeset delta:001-schemas
create schema if not exists uncl_core;
create schema if not exists uncl_nsi;
