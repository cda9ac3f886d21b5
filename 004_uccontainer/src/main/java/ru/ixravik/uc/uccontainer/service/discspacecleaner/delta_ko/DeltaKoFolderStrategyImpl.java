/*
 * Spring-registered cleanup strategy for the "delta-ko" folder. It passes that folder name and a
 * delta-ko parser to BaseFolderStrategyImpl, which does all the work.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.delta_ko;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.BaseFolderStrategyImpl;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionComparatorFactory;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionExtractorFactory;

@Component
public class DeltaKoFolderStrategyImpl extends BaseFolderStrategyImpl {

    public DeltaKoFolderStrategyImpl(ConfigProperties appConfig,
                                       VersionExtractorFactory extractorFactory,
                                       VersionComparatorFactory comparatorFactory) {
        // The parser is a fresh instance, not the Spring bean. The "delta-ko" name matches the one
        // DeltaKoParserImpl.supports accepts.
        super(appConfig, extractorFactory, comparatorFactory, "delta-ko", new DeltaKoParserImpl());
    }

    @Override
    public String getStrategyName() {
        // Strategy label, distinct from the folder name.
        return "DeltaKoFolderStrategy";
    }
}
