/*
 * Under the delta profile, lets a request through only when the client address equals this host's
 * address or is in the configured list. Otherwise it throws AccessDeniedException. An empty list
 * denies every request, even one from the local host.
 */
package ru.ixravik.descartes.xbrl.vkord.config.standalone;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.AccessDeniedException;

@Slf4j
@Component
@NoArgsConstructor
@AllArgsConstructor
@Profile("delta")
public class WebMvcAuthTokenInterceptor extends HandlerInterceptorAdapter {

    @Setter
    private String ip;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (checkIpAddress(request)) {
            return true;
        }
        // Throws instead of returning false, so the denial response comes from whatever handles
        // AccessDeniedException.
        throw new AccessDeniedException("Запрос с недопустимого IP-адреса!");
    }

    private boolean checkIpAddress(HttpServletRequest request) throws UnknownHostException {
        if (!ip.isEmpty()) {
            String remoteAddr = request.getRemoteAddr();
            String hostAddress = InetAddress.getLocalHost().getHostAddress();

            return remoteAddr.equals(hostAddress) ||
                    isListedAddress(remoteAddr);
        } else {
            return false;
        }
    }

    private boolean isListedAddress(String address) {
        // A list that starts with a separator yields a leading empty string, which is skipped.
        // equalsIgnoreCase lets IPv6 hex digits match in either case.
        for (String entry : ip.split("[^\\w.:%\\-]+")) {
            if (!entry.isEmpty() && entry.equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }
}
