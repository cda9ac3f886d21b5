/*
 * Stores and reads route values in the key-value table under keys formed by prefixing a version
 * with taxonomy-pcroute. It passes outgoing-package requests straight through to the controller.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.plugin.conveyor.controller.TaxonomyTableDeltaController;
import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;
import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;
import ru.ixravik.uc.plugin.conveyor.service.db.DbProcessor;

/**
 * Сервис для работы с таксономией
 */
@Service
public class TaxonomyTableService {
  @Autowired
  TaxonomyTableDeltaController taxonomyTableDeltaController;
  @Autowired
  KeyValueRepo keyValueRepository;
  @Autowired
  DbProcessor dbProcessor;
  String TAXONOMY_PCROUTE = "taxonomy-pcroute.";

  public String getOutgoingPackages(){
    return taxonomyTableDeltaController.getOutgoingPackages();
  }
  public void saveTaxonomyRoute(String version, String route){
    // For example, version 7 is stored and deleted under the key taxonomy-pcroute.7.
    version = TAXONOMY_PCROUTE + version;
    KeyValue keyValue = KeyValue.createStringKeyValue(version, route);
    dbProcessor.saveKeyValue(keyValue);
  }
  public void deleteTaxonomyRoute(String version){
    version = TAXONOMY_PCROUTE + version;
    keyValueRepository.deleteByKey(version);
  }
  public List<KeyValue> getTaxonomiesRoute(String...versions) {
    // The caller's array elements are prefixed in place, so after the call the array holds full
    // keys rather than versions.
    for(int i = 0; i<versions.length; i++){
      versions[i] = TAXONOMY_PCROUTE + versions[i];
    }
    return keyValueRepository.selectByKeys(versions);
  }
}
