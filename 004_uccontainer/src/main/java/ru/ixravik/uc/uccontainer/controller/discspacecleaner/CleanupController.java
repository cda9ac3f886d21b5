/*
 * Handles POST /api/cleanup/execute: passes the folder list from the request body to
 * CleanupService, then folds the per-folder results into an overall success flag and totals for
 * freed space and deleted files. The per-folder map is returned alongside these totals. Any
 * exception becomes a 500 response with zero totals and no per-folder results.
 */
package ru.ixravik.uc.uccontainer.controller.discspacecleaner;

import io.swagger.annotations.Api;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.discspacecleaner.CleanupRequest;
import ru.ixravik.uc.uccontainer.model.discspacecleaner.CleanupResponse;
import ru.ixravik.uc.uccontainer.model.discspacecleaner.CleanupResult;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.CleanupService;

/**
 * REST Controller для операций самоочистки
 */
@RestController
@RequestMapping("/api/cleanup")
@Api(value = "Самоочистка", tags = {"Самоочистка"})
@SwaggerDefinition(tags = {
        @Tag(description = "Самоочистка", name = "Самоочистка")
})

public class CleanupController {
    private final CleanupService cleanupService;

    public CleanupController(CleanupService cleanupService) {
        this.cleanupService = cleanupService;
    }

    /**
     * Выполняет очистку указанных папок
     * @param request запрос на очистку с путями к папкам
     * @return результат операции очистки
     */
    @PostMapping("/execute")
    public ResponseEntity<CleanupResponse> executeCleanup(@RequestBody CleanupRequest request) {
        try {
            // The returned map is keyed by folder and is returned unchanged in the response next
            // to the totals.
            Map<String, CleanupResult> results = cleanupService.cleanupFolders(request.getFoldersToClean());

            // Подсчитываем общие результаты
            boolean allSuccess = true;
            long totalSpaceFreed = 0;
            int totalFilesDeleted = 0;

            // Example: two folders, one processed with space 1024 and 3 files, one not processed
            // with zeros, give allSuccess false and totals 1024 and 3. An empty map leaves
            // allSuccess true and both totals zero, so the call is reported as successful.
            for (CleanupResult result : results.values()) {
                if (!result.isProcessed()) {
                    allSuccess = false;
                }
                totalSpaceFreed += result.getSpaceFreed();
                totalFilesDeleted += result.getFilesDeleted();
            }

            String message = allSuccess ? "Очистка успешно завершена" : "Очистка завершена с ошибками";
            CleanupResponse response = new CleanupResponse(allSuccess, message,
                    totalSpaceFreed, totalFilesDeleted, results);

            return ResponseEntity.ok(response);
        } catch (Exception e) {
            // Covers failures from the service and from the totals loop alike; the message appends
            // e.getMessage(), which reads "null" when the exception has no message.
            return ResponseEntity.internalServerError()
                    .body(new CleanupResponse(false, "Ошибка во время очистки: " + e.getMessage(), 0L, 0, null));
        }
    }
}
