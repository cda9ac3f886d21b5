/*
 * Checks that a Spring Boot context started with delta.tray.icon=yes puts exactly one icon in the
 * system tray, and that its popup menu has the expected actionable items in order. It also checks
 * that the first two items open dialogs showing version, database, Java and memory figures. Menu
 * items are fired on the AWT event thread, and the texts of the dialog that appears are gathered
 * by walking its component tree. After each test, any such dialogs still open are disposed, so the
 * next window search cannot find them. Two more tests check the memory progress panel's bar
 * update, and that disposing the AppInfoDialog from the deltaTrayIcon.dialogs package shuts down
 * its refresh scheduler.
 */
package ru.ixravik.uc.uccontainer.tray;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ixravik.uc.uccontainer.DeltaInitializer;
import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.AppInfoDialog;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.AppInfoMemDialog;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel.JPanelProgress;
import ru.ixravik.uc.uccontainer.trayicon.dto.MemoryInfo;
import ru.ixravik.uc.uccontainer.trayicon.service.MemoryInfoService;

/**
 * The tray icon the shell puts up at its start with delta.tray.icon=yes, and the dialogs its menu opens.
 * Needs a display with a tray host (CI: Xvfb and trayer); skipped where there is none.
 */
@SpringBootTest(properties = "delta.tray.icon=yes")
@ContextConfiguration(initializers = DeltaInitializer.class)
@ActiveProfiles("test")
@DirtiesContext
class TrayIconTest {

    /**
     * Supplies the project version and database URL that the about dialog is expected to display.
     */
    @Autowired
    private ConfigProperties config;

    @BeforeAll
    static void displayWithTray() {
        // as DeltaCoreApplication: the display decides, not Spring Boot's headless default
        System.setProperty("java.awt.headless", String.valueOf(GraphicsEnvironment.isHeadless()));
        // A failed assumption in a static BeforeAll skips every test in the class instead of
        // failing it.
        assumeTrue(!GraphicsEnvironment.isHeadless() && SystemTray.isSupported(), "no display with a system tray");
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // invokeAndWait makes disposal finish on the event thread before the next test starts;
        // other windows are left open.
        EventQueue.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof AppInfoDialog || w instanceof AppInfoMemDialog) {
                    w.dispose();
                }
            }
        });
    }

    @Test
    void iconIsInTheTrayAndItsMenuOpensTheShellsDialogs() throws Exception {
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        // Exactly one icon is expected, so a leftover icon from another context would fail here.
        assertThat(icons).hasSize(1);
        PopupMenu menu = icons[0].getPopupMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            // Only items with exactly one action listener are counted, which leaves out separators
            // and other items with no listener.
            if (menu.getItem(i).getActionListeners().length == 1) {
                labels.add(menu.getItem(i).getLabel());
            }
        }
        // containsExactly also fixes the order, so reordering the menu breaks this assertion.
        assertThat(labels).containsExactly("О приложении", "Использование памяти", "Логи \"Дельта\" Оболочка",
                "Поддержка", "Перезапуск", "Выход");

        // Uses raw menu index 0, so the about entry must stay the first item of the menu, ahead of
        // any separator.
        assertThat(open(menu.getItem(0), AppInfoDialog.class)).contains(config.getProjectVersion(), "PostgreSQL",
                "Активно", config.getDbUrl(), System.getProperty("java.version"));
        // The expected texts come from the same formatBytes helper the dialog is expected to use,
        // so a change to its format does not break the comparison.
        assertThat(open(menu.getItem(1), AppInfoMemDialog.class)).contains(
                MemoryInfoService.formatBytes(Runtime.getRuntime().maxMemory()),
                String.valueOf(Runtime.getRuntime().availableProcessors()));
    }

    @Test
    void progressPanelShowsItsBarAndUpdatesIt() {
        MemoryInfo info = new MemoryInfo();
        info.setUsagePercentage(42);
        JPanelProgress panel = new JPanelProgress("Визуализация использования памяти");
        // The bar is created at 42 and then updated to 85, so the asserts below show that an
        // update changes the existing bar in place rather than adding a second one.
        panel.initialProgressBar(info);
        info.setUsagePercentage(85);
        panel.updateProgressBar(info);

        assertThat(panel.getComponents()).hasSize(1);
        JProgressBar bar = (JProgressBar) panel.getComponent(0);
        assertThat(bar.getValue()).isEqualTo(85);
        // %.1f follows the default locale, so the expected text reads "85.0" or "85,0", matching
        // whatever the panel itself formats.
        assertThat(bar.getString()).isEqualTo(String.format("Общее использование: %.1f%%", 85.0));
    }

    @Test
    void closingTheOldMemoryDialogStopsItsRefresh() throws Exception {
        AtomicReference<Window> dialog = new AtomicReference<>();
        // Built on the event thread, as Swing requires; the AtomicReference carries the window out
        // of the lambda.
        EventQueue.invokeAndWait(() -> dialog.set(new ru.ixravik.uc.uccontainer.deltaTrayIcon.dialogs.AppInfoDialog()));
        EventQueue.invokeAndWait(() -> dialog.get().dispose());   // what its Закрыть button and window close do

        // Reads the private field named scheduler by reflection, so renaming that field breaks
        // this test.
        ExecutorService scheduler = (ExecutorService) ReflectionTestUtils.getField(dialog.get(), "scheduler");
        assertThat(scheduler.isShutdown()).isTrue();
    }

    /** Fires the menu item on the event thread, as a click does, and returns the texts of the dialog it shows. */
    private static List<String> open(MenuItem item, Class<? extends Window> dialog) throws Exception {
        AtomicReference<List<String>> texts = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            // Dispatching an ACTION_PERFORMED event runs the item's listener just as a click
            // would, inside the same invokeAndWait.
            item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
            for (Window w : Window.getWindows()) {
                // isShowing skips hidden or disposed instances; if several dialogs match, the last
                // one found wins.
                if (dialog.isInstance(w) && w.isShowing()) {
                    texts.set(texts(w, new ArrayList<>()));
                }
            }
        });
        // A null here means no showing dialog of that class was found; the description names the
        // dialog in the failure message.
        assertThat(texts.get()).as(dialog.getSimpleName() + " shown").isNotNull();
        return texts.get();
    }

    /**
     * Collects texts depth-first into out and returns that same list; every Swing component is a
     * Container, so the recursion also descends into labels and text components.
     */
    private static List<String> texts(Container c, List<String> out) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                out.add(((JLabel) child).getText());
            } else if (child instanceof JTextComponent) {
                out.add(((JTextComponent) child).getText());
            }
            if (child instanceof Container) {
                texts((Container) child, out);
            }
        }
        return out;
    }
}
