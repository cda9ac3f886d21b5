/*
 * Spring-registered cleanup strategy for the "delta-foiv" folder. It passes that folder name and a
 * delta-foiv parser to BaseFolderStrategyImpl, which does all the work.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.delta_foiv;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.BaseFolderStrategyImpl;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionComparatorFactory;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionExtractorFactory;

@Component
public class DeltaFoivFolderStrategyImpl extends BaseFolderStrategyImpl {

    public DeltaFoivFolderStrategyImpl(ConfigProperties appConfig,
                                       VersionExtractorFactory extractorFactory,
                                       VersionComparatorFactory comparatorFactory) {
        // The parser is a fresh instance rather than the Spring bean. The "delta-foiv" name here
        // matches the one DeltaFoivParserImpl.supports accepts.
        super(appConfig, extractorFactory, comparatorFactory, "delta-foiv", new DeltaFoivParserImpl());
    }

    @Override
    public String getStrategyName() {
        // Strategy label, distinct from the folder name.
        return "DeltaFoivFolderStrategy";
    }
}
