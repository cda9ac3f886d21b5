package ru.ixravik.uc.uccontainer.service;

public class ReportServiceImpl {
}
