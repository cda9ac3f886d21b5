/*
 * Startup check that runs once the application reports ready. It queries the primary persistence
 * unit for the database's DataDictionaryVersion property and prints it to standard output.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.plugin.conveyor.config.DataSourceConfig;

@Service
public class ConfigServiceImpl {

	final private static Logger log = LoggerFactory.getLogger(ConfigServiceImpl.class);

	@Autowired
	DataSourceConfig dbConfig;

	@PersistenceContext(unitName = "primary")
	private EntityManager entityManager;

	@EventListener(ApplicationReadyEvent.class)
	public void init() {

		try {
			// Native Derby system-function query whose rows are each printed. Any exception is
			// only printed, so it never aborts startup.
			entityManager.createNativeQuery("values syscs_util.syscs_get_database_property( 'DataDictionaryVersion' )").getResultList()
					.forEach(o -> System.out.println(o.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
