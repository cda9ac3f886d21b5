package ru.ixravik.uc.uccontainer.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableScheduling
public class SchedulerConfig{

    /**
     * Runs the @Scheduled jobs (by its name) and the journal archive task; several threads, so that a long
     * receipt check does not hold up the stop-file check that runs every second.
     */
    @Bean
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(10);
        scheduler.setThreadNamePrefix("delta-scheduler-");
        return scheduler;
    }
}
