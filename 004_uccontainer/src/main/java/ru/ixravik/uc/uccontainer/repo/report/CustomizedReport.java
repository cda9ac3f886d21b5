/*
 * Empty generic marker interface; ReportRepository extends it with Report as T.
 */
package ru.ixravik.uc.uccontainer.repo.report;

public interface CustomizedReport<T> {

}
