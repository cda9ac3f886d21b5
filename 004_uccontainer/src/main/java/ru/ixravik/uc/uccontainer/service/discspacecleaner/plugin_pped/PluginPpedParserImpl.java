/*
 * Parses plugin-pped archive names, which carry a platform and a three-part version. parseVersion
 * joins the two parts, and extractPlatform and extractPureVersion each return one of them for
 * grouping and comparison.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.plugin_pped;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionParser;

@Component
public class PluginPpedParserImpl implements VersionParser {
    // Паттерн для windows и linux версий: plugin-pped-windows-2.2.3.zip, plugin-pped-linux-2.2.3.zip
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("plugin-pped-(windows|linux)-(\\d+\\.\\d+\\.\\d+)\\.zip");

    @Override
    public boolean supports(String folderName, String fileName) {
        return "plugin-pped".equals(folderName) && fileName.endsWith(".zip");
    }

    @Override
    public Optional<String> parseVersion(String fileName) {
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        // For plugin-pped-linux-2.2.3.zip this returns "linux-2.2.3". Keeping the platform in the
        // value makes versions from different platforms distinct.
        if (matcher.find()) {
            // Возвращаем в формате "platform-version"
            String platform = matcher.group(1);
            String version = matcher.group(2);
            return Optional.of(platform + "-" + version);
        }
        return Optional.empty();
    }

    @Override
    public String getType() {
        return "plugin-pped";
    }

    // Дополнительные методы для извлечения данных
    public String extractPlatform(String fileName) {
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Returns only group 2, e.g. "2.2.3" for plugin-pped-windows-2.2.3.zip. It returns null when
     * the name does not match.
     */
    public String extractPureVersion(String fileName) {
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(2);
        }
        return null;
    }
}
