/*
 * Spring-registered cleanup strategy for the "conveyor" folder. All of its work is inherited from
 * BaseFolderStrategyImpl, which receives the folder name and a conveyor parser.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.conveyor;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.BaseFolderStrategyImpl;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionComparatorFactory;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionExtractorFactory;

@Component
public class ConveyorFolderStrategyImpl extends BaseFolderStrategyImpl {

    public ConveyorFolderStrategyImpl(ConfigProperties appConfig,
                                      VersionExtractorFactory extractorFactory,
                                      VersionComparatorFactory comparatorFactory) {
        // A new ConveyorParserImpl is built here instead of injecting the Spring bean. The
        // "conveyor" name passed in is the same one ConveyorParserImpl.supports accepts.
        super(appConfig, extractorFactory, comparatorFactory, "conveyor", new ConveyorParserImpl());
    }

    @Override
    public String getStrategyName() {
        // Strategy label, kept separate from the folder name it handles.
        return "ConveyorFolderStrategy";
    }
}
