/*
 * Puts an icon in the desktop system tray whose popup menu has restart and exit items that call
 * AppService.restart and AppService.stop. The constructor loads the image, builds the menu and
 * adds the icon to the tray at once. The static tray and instance fields let the static remove
 * take the most recently built icon off the tray.
 */
package ru.ixravik.uc.uccontainer;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.annotation.PostConstruct;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.context.ConfigurableApplicationContext;

import ru.ixravik.uc.uccontainer.service.AppService;

@Deprecated
public class DeltaTrayIcon extends TrayIcon {

    private static final Logger log = LoggerFactory.getLogger(DeltaTrayIcon.class);

    private final static String IMAGE_PATH = "/delta-fine-128.png";
    private final static String TOOLTIP = "Delta";


    private PopupMenu popup;
    public static SystemTray tray;
    private static DeltaTrayIcon instance;
    private final ConfigurableApplicationContext context;
    private AppService appService;

    public DeltaTrayIcon(ConfigurableApplicationContext context, AppService appService) {
        super(createImage(IMAGE_PATH, TOOLTIP), TOOLTIP);
        // A non-empty context id replaces the default tooltip text.
        if (context.getId() != null && !"".equals(context.getId())) {
            setToolTip(context.getId());
        }
        popup = new PopupMenu();
        setImageAutoSize(true);
        tray = SystemTray.getSystemTray();

        try {
            // setup runs before appService is assigned; this works because the menu listeners read
            // the field only when an item is clicked, by which time the constructor has finished.
            // An AWTException is logged, and the object is still built without a tray entry.
            setup();
        } catch (AWTException e) {
            log.error("Error creating tray icon", e);
        }

        this.context = context;
        this.appService = appService;
        instance = this;
    }

    /**
     * Removes only the icon held in instance, the last one constructed.
     */
    public static void remove() {
        if (tray != null) {
            tray.remove(instance);
        }
    }

    @PostConstruct
    private void setup() throws AWTException {
        MenuItem exitItem = new MenuItem("Выход");
        MenuItem restartItem = new MenuItem("Перезапуск");

        popup.add(restartItem);
        popup.addSeparator();
        popup.add(exitItem);

        restartItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                appService.restart();
            }
        });

        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int exitCode = 0;
                ExitCodeGenerator exitCodeGenerator = new ExitCodeGenerator() {

                    @Override
                    public int getExitCode() {
                        return 0;
                    }
                };
                // Exit delegates shutdown to AppService.stop.
                appService.stop();
            }
        });

        setPopupMenu(popup);
        tray.add(this);
    }

    /**
     * Returns null when the resource is not on the classpath, so the icon is created without an
     * image.
     */
    protected static Image createImage(String path, String description) {
        URL imageURL = DeltaTrayIcon.class.getResource(path);
        if (imageURL == null) {
            log.error("Failed Creating Image. Resource not found: " + path);
            return null;
        } else {
            return (new ImageIcon(imageURL, description)).getImage();
        }
    }
}
