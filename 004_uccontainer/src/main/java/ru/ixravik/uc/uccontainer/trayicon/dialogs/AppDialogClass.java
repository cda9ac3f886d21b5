package ru.ixravik.uc.uccontainer.trayicon.dialogs;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import ru.ixravik.uc.uccontainer.trayicon.object.SpringContext;
import ru.ixravik.uc.uccontainer.trayicon.service.ScalingSizeService;

/**
 * Базовый класс диалоговых окон приложения.
 */
public abstract class AppDialogClass extends JDialog {

    protected final ScalingSizeService scalingSizeService;

    //Основной сервис планировщика
    protected ScheduledExecutorService scheduler;
    //интервал обновления данных по умолчанию (в секундах)
    protected int refreshInterval = 1;
    private static final Map<String, AppDialogClass> instances = new HashMap<>();
    private final String dialogId;


    public AppDialogClass(Frame owner, String title, boolean modal, String dialogId) {
        super(owner, title, modal);
        this.dialogId = dialogId;
        // SpringContext must already hold a ScalingSizeService when any dialog is constructed.
        this.scalingSizeService = SpringContext.getBean(ScalingSizeService.class);
        // Each dialog gets its own single-thread scheduler, so refresh ticks never overlap. Its
        // thread runs until stopScheduler or dispose shuts it down.
        scheduler = Executors.newScheduledThreadPool(1);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Абстрактный метод, который переопределен во всех глобальных диалоговых окнах
     * @return возвращает новый диалоговое окно нужного типа
     */
    public abstract AppDialogClass createDialog();

    /**
     * Метод для получения окна по уникальному ID
     * @param dialogId - уникальный ID
     * @return зарегистрированное диалоговое окно с уникальным ID или null
     */
    public static AppDialogClass getInstance(Frame owner, String title, String dialogId) {
        return instances.get(dialogId);
    }

    /**
     * Освобождение ресурсов диалога
     */
    @Override
    public void dispose() {
        // Stopping first means no new refresh ticks start after the dialog is released. Refreshes
        // already posted to the Swing thread can still run.
        stopScheduler();  // Останавливаем планировщик, если он существует
        super.dispose();  // Очищаем ресурсы в родительском классе JDialog
    }

    /**
     * Старт таймера обновления данных на диалоговом окне.
     * @param doRun    код, выполняемый в потоке Swing
     * @param refreshInterval интервал обновления в секундах
     */
    protected void startAutoRefresh(Runnable doRun, int refreshInterval) {
        // The scheduler thread only posts doRun to the Swing thread, so UI work stays there. An
        // initial delay of 0 makes the first refresh immediate. If doRun is slower than the
        // interval, posted calls can queue up.
        scheduler.scheduleAtFixedRate(() -> {
            SwingUtilities.invokeLater(doRun);
        }, 0, refreshInterval, TimeUnit.SECONDS);
    }

    /**
     * Вынесение окна на передний план
     */
    public void bringWindowToFront() {
        toFront();
        requestFocus();
    }

    @PreDestroy
    protected void stopScheduler() {
        // The guard makes repeated dispose calls harmless.
        if (scheduler != null && !scheduler.isShutdown()) {
            // Interrupts only the posting task; doRun already queued on the Swing thread still
            // runs.
            scheduler.shutdownNow();
        }
    }


    // ========== SCALE SIZE MANAGER ==========
    /**
     * метод для масштабирования диалоговых окон
     * @param baseDimension Dimension
     */
    protected void setScalingSize(Dimension baseDimension) {
        // Автоматическое масштабирование на основе настроек масштаба системы
        Dimension newDimension = scalingSizeService.scaleDimension(baseDimension);
        // Preferred size is set as well, so a later layout or pack keeps the scaled size.
        setSize(newDimension);
        setPreferredSize(newDimension);
    }
}
