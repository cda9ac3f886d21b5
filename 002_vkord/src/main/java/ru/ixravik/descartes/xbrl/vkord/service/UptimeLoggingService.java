/*
 * Periodically logs how long the application has been running, as a bean created only when
 * application.uptimeLoggingService.enabled is true. The constructor records a readable start
 * stamp, and init records the Instant that uptime is measured from. logUptime then runs at a fixed
 * rate, in milliseconds, read from the same property that init logs, with a default of 30000.
 */
package ru.ixravik.descartes.xbrl.vkord.service;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(
    name = "application.uptimeLoggingService.enabled",
    havingValue = "true",
    matchIfMissing = false)
@Slf4j
public class UptimeLoggingService {

  private Instant startTime;

  /**
   * The value is held as text only for the startup message; the schedule reads the property on its
   * own.
   */
  @Value("${application.uptimeLoggingService.interval:30000}") // Default to 30 seconds
  String interval;

  private String startTimeString;

  public UptimeLoggingService() {
    this.startTimeString = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
  }

  @PostConstruct
  public void init() {
    this.startTime = Instant.now();
    log.info("Uptime logging service initialized and enabled with interval: " + interval + " milliseconds");
  }

  @Scheduled(fixedRateString = "${application.uptimeLoggingService.interval:30000}")
  public void logUptime() {
    // Relies on startTime from init, which stays null until init runs. Each unit is the remainder
    // after the larger one: 90061 seconds gives 1 day, 25 % 24 = 1 hour, 1501 % 60 = 1 minute and
    // 1 second.
    Duration uptime = Duration.between(startTime, Instant.now());
    log.info("Vkord uptime since {} : {} days, {} hours, {} minutes, {} seconds",
        this.startTimeString,
        uptime.toDays(),
        uptime.toHours() % 24,
        uptime.toMinutes() % 60,
        uptime.getSeconds() % 60);
  }
}
