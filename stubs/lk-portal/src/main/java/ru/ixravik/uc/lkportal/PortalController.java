/*
 * Stand-in for the personal-cabinet portal's REST API: only the requests the shell makes
 * (service/lk/Engine under /back/rapi2/v2/, the connection check's /back/rapi2/Tasks and the
 * notifications task's /back/rapi2/notifications), with Basic auth against lk-portal.users
 * (login:password,...). Errors come back as {"errorMessage": "..."}.
 */
package ru.ixravik.uc.lkportal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.filter.OncePerRequestFilter;

@RestController
@RequestMapping("/back/rapi2")
public class PortalController {

    private static final String LOGIN = "lkLogin";

    private final Portal portal;

    public PortalController(Portal portal) {
        this.portal = portal;
    }

    @Component
    public static class BasicAuthFilter extends OncePerRequestFilter {

        private final Set<String> users;

        public BasicAuthFilter(@Value("${lk-portal.users:delta:delta,bank:bank}") Set<String> users) {
            this.users = users;
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                throws ServletException, IOException {
            String header = request.getHeader("Authorization");
            String pair = header != null && header.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8) : "";
            if (!users.contains(pair)) {
                response.setStatus(HttpStatus.UNAUTHORIZED.value());
                response.setContentType(MediaType.APPLICATION_JSON_VALUE);
                response.setCharacterEncoding("UTF-8");
                response.setHeader("WWW-Authenticate", "Basic realm=\"lk\"");
                response.getWriter().write("{\"errorMessage\":\"Неверное имя пользователя или пароль\"}");
                return;
            }
            request.setAttribute(LOGIN, pair.substring(0, pair.indexOf(':')));
            chain.doFilter(request, response);
        }
    }

    @ExceptionHandler(Portal.PortalException.class)
    public ResponseEntity<Map<String, Object>> error(Portal.PortalException e) {
        return ResponseEntity.status(e.status).body(Map.of("errorMessage", e.getMessage()));
    }

    // ---- messages ----

    @PostMapping("/v2/messages")
    public Map<String, Object> create(@RequestAttribute(LOGIN) String login, @RequestBody Map<String, Object> body) {
        return portal.create(login, body);
    }

    @PostMapping("/v2/messages/{msgId}/files/{fileId}/createUploadSession")
    public Map<String, Object> uploadSession(@RequestAttribute(LOGIN) String login, @PathVariable String msgId,
                                             @PathVariable String fileId, HttpServletRequest request) {
        String base = request.getRequestURL().toString();
        return portal.uploadSession(login, msgId, fileId, base.substring(0, base.indexOf("messages/")));
    }

    @PutMapping("/v2/messages/{msgId}/files/{fileId}")
    public ResponseEntity<Map<String, Object>> upload(@RequestAttribute(LOGIN) String login, @PathVariable String msgId,
                                                      @PathVariable String fileId,
                                                      @RequestHeader(value = "Content-Range", required = false) String range,
                                                      HttpServletRequest request) throws IOException {
        boolean complete = portal.upload(login, msgId, fileId, range, request.getInputStream().readAllBytes());
        return ResponseEntity.status(complete ? HttpStatus.CREATED : HttpStatus.ACCEPTED)
                .body(portal.fileInfo(login, msgId, fileId, null));
    }

    @PostMapping("/v2/messages/{msgId}")
    public Map<String, Object> send(@RequestAttribute(LOGIN) String login, @PathVariable String msgId) {
        return portal.send(login, msgId);
    }

    @DeleteMapping("/v2/messages/{msgId}")
    public ResponseEntity<Void> delete(@RequestAttribute(LOGIN) String login, @PathVariable String msgId) {
        portal.delete(login, msgId, null);
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("/v2/messages/{msgId}/files/{fileId}")
    public ResponseEntity<Void> deleteFile(@RequestAttribute(LOGIN) String login, @PathVariable String msgId,
                                           @PathVariable String fileId) {
        portal.delete(login, msgId, fileId);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/v2/messages")
    public ResponseEntity<Object> messages(@RequestAttribute(LOGIN) String login,
                                           @RequestParam Map<String, String> query,
                                           @RequestParam(name = "Page", defaultValue = "1") int page) {
        List<Object> result = portal.list(login, query, page);
        return ResponseEntity.ok().header("EPVV-TotalPages", result.get(1).toString()).body(result.get(0));
    }

    @GetMapping("/v2/messages/{msgId}")
    public Map<String, Object> message(@RequestAttribute(LOGIN) String login, @PathVariable String msgId) {
        return portal.message(login, msgId);
    }

    @GetMapping("/v2/messages/{msgId}/download")
    public ResponseEntity<byte[]> download(@RequestAttribute(LOGIN) String login, @PathVariable String msgId)
            throws IOException {
        return bytes(portal.download(login, msgId));
    }

    @GetMapping("/v2/messages/{msgId}/files/{fileId}")
    public Map<String, Object> file(@RequestAttribute(LOGIN) String login, @PathVariable String msgId,
                                    @PathVariable String fileId) {
        return portal.fileInfo(login, msgId, fileId, null);
    }

    @GetMapping("/v2/messages/{msgId}/files/{fileId}/download")
    public ResponseEntity<byte[]> fileDownload(@RequestAttribute(LOGIN) String login, @PathVariable String msgId,
                                               @PathVariable String fileId) {
        return bytes(portal.fileData(login, msgId, fileId, null));
    }

    // ---- receipts ----

    @GetMapping("/v2/messages/{msgId}/receipts")
    public List<Map<String, Object>> receipts(@RequestAttribute(LOGIN) String login, @PathVariable String msgId) {
        return portal.receipts(login, msgId);
    }

    @GetMapping("/v2/messages/{msgId}/receipts/{receiptId}")
    public Map<String, Object> receipt(@RequestAttribute(LOGIN) String login, @PathVariable String msgId,
                                       @PathVariable String receiptId) {
        return portal.receipt(login, msgId, receiptId);
    }

    @GetMapping("/v2/messages/{msgId}/receipts/{receiptId}/files/{fileId}")
    public Map<String, Object> receiptFile(@RequestAttribute(LOGIN) String login, @PathVariable String msgId,
                                           @PathVariable String receiptId, @PathVariable String fileId) {
        return portal.fileInfo(login, msgId, fileId, receiptId);
    }

    @GetMapping("/v2/messages/{msgId}/receipts/{receiptId}/files/{fileId}/download")
    public ResponseEntity<byte[]> receiptFileDownload(@RequestAttribute(LOGIN) String login, @PathVariable String msgId,
                                                      @PathVariable String receiptId, @PathVariable String fileId) {
        return bytes(portal.fileData(login, msgId, fileId, receiptId));
    }

    // ---- tasks, profile, dictionaries, notifications ----

    @GetMapping({"/Tasks", "/v2/tasks"})
    public List<Map<String, Object>> tasks() {
        return portal.tasks();
    }

    @GetMapping("/v2/profile")
    public Map<String, Object> profile(@RequestAttribute(LOGIN) String login) {
        return portal.profile(login);
    }

    @GetMapping("/v2/profile/quota")
    public Map<String, Object> quota(@RequestAttribute(LOGIN) String login) {
        return portal.quota(login);
    }

    @GetMapping("/v2/dictionaries")
    public List<Map<String, Object>> dictionaries() {
        return List.of(Map.of("Id", "tasks", "Name", "Задачи"), Map.of("Id", "statuses", "Name", "Статусы сообщений"));
    }

    @GetMapping("/v2/dictionaries/{dictId}")
    public Map<String, Object> dictionary(@PathVariable String dictId) {
        return portal.dictionary(dictId);
    }

    @GetMapping("/notifications")
    public List<Map<String, Object>> notifications(@RequestAttribute(LOGIN) String login) {
        return portal.notifications(login);
    }

    private static ResponseEntity<byte[]> bytes(byte[] data) {
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).contentLength(data.length).body(data);
    }
}
