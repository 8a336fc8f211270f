/*
 * Puts the application's icon in the system tray with a popup menu. The menu opens the web
 * interface, the instructions dialog, user management, settings, the log window and the about box,
 * and quits the app. The constructor only checks that the platform has a tray. install then builds
 * the menu and icon later on the Swing event thread, so the icon appears only after install
 * returns. Settings must already be loaded by then, because the startup notification depends on
 * SHOW_INSTRUCTIONS_DIALOG.
 */
package rennoren;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class TrayMenu {

  /**
   * Localized menu labels and messages, loaded once for all instances from the language bundle
   * under rennoren/resources/languages.
   */
  private static final ResourceBundle strings = ResourceBundle.getBundle("rennoren/resources/languages/language");

  /**
   * Set by install and read by showAbout and showSettings, which therefore depend on install
   * having run first.
   */
  private RennoRenApp app;
  private PopupMenu popupMenu;
  private SystemTray systemTray;

  /**
   * Construction fails with UnsatisfiedLinkError when the platform has no system tray, before any
   * menu is built.
   */
  public TrayMenu() {
    if(!SystemTray.isSupported())
      throw new UnsatisfiedLinkError();

    systemTray = SystemTray.getSystemTray();
  }

  public void install(final RennoRenApp app) {
    this.app = app;

    // Building the AWT tray components is deferred to the event dispatch thread, so install
    // returns before the icon exists.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        popupMenu = new PopupMenu();

        MenuItem openInBrowserMenuItem = new MenuItem("Open in browser");
        ActionListener openInBrowserMenuItemListener = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            try {
              Desktop.getDesktop().browse(new URI("http://" + RennoRenApp.license + "." + RennoRenApp.serverDomain));
            } catch (URISyntaxException | IOException ex) {
              // If the URI is malformed or no browser can be launched, the same address is shown
              // in an error dialog so the user can open it by hand.
              JOptionPane.showMessageDialog(null,
              strings.getString("THE_BROWSER_COULDN'T_BE_OPENED_AUTOMATICALLY._") +
                      strings.getString("PLEASE_OPEN_IT_YOURSELF_AND_GO_TO_THIS_URL") +
                      "\n\nhttp://" + RennoRenApp.license + "." + RennoRenApp.serverDomain,
              strings.getString("COULD_NOT_OPEN_BROWSER"),
              JOptionPane.ERROR_MESSAGE);
            }
          }
        };
        openInBrowserMenuItem.addActionListener(openInBrowserMenuItemListener);
        popupMenu.add(openInBrowserMenuItem);

        MenuItem connectionInstructionsItem = new MenuItem(strings.getString("CONNECTION_INSTRUCTIONS"));
        ActionListener connectionInstructionsItemListener = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Shows the single shared instructions dialog instead of creating a new one on each
            // click.
            RennoRenApp.instructionsDialog.setVisible(true);
          }
        };
        connectionInstructionsItem.addActionListener(connectionInstructionsItemListener);
        popupMenu.add(connectionInstructionsItem);

        MenuItem userManagementItem = new MenuItem(strings.getString("USER_MANAGEMENT"));
        ActionListener setUserManagementListener = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            showUserManagement();
          }
        };
        userManagementItem.addActionListener(setUserManagementListener);
        popupMenu.add(userManagementItem);

        MenuItem settingsMenuItem = new MenuItem(strings.getString("SETTINGS"));
        ActionListener settingsMenuItemListener = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            showSettings();
          }
        };
        settingsMenuItem.addActionListener(settingsMenuItemListener);
        popupMenu.add(settingsMenuItem);

        MenuItem viewLogItem = new MenuItem(strings.getString("VIEW_LOG"));
        ActionListener viewLogListener = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            app.showLogWindow();
          }
        };
        viewLogItem.addActionListener(viewLogListener);
        popupMenu.add(viewLogItem);

        MenuItem aboutMenuItem = new MenuItem(strings.getString("ABOUT"));
        ActionListener aboutListener = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            showAbout();
          }
        };
        aboutMenuItem.addActionListener(aboutListener);
        popupMenu.add(aboutMenuItem);

        MenuItem quitMenuItem = new MenuItem(strings.getString("QUIT"));
        ActionListener quitListener = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            app.exitApp();
          }
        };
        quitMenuItem.addActionListener(quitListener);
        popupMenu.add(quitMenuItem);

        // The Linux icon is the fallback for any platform that is neither Mac nor Windows.
        String iconFile = "resources/icon_tray_linux.png";

        if(RennoRenApp.isMac()) {
          iconFile = "resources/icon_tray_mac.png";
        } else if(RennoRenApp.isWindows()) {
          iconFile = "resources/icon_tray_windows.png";
        }
        // The path is relative to the rennoren package, so the files live under
        // rennoren/resources.
        Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource(iconFile));

        TrayIcon trayIcon = new TrayIcon(image, strings.getString("RENNOREN_SERVER"), popupMenu);
        // Scales the image to whatever size the tray allots to the icon.
        trayIcon.setImageAutoSize(true);

        try {
          // A failure to add the icon is only printed. The menu is then unreachable, but install's
          // task still goes on to the notification check.
          systemTray.add(trayIcon);
        } catch (AWTException ex) {
          ex.printStackTrace();
        }

        // Show the popup (if enabled)
        if (Settings.getSetting(Settings.Directive.SHOW_INSTRUCTIONS_DIALOG).equals("true")) {
          // On Mac the message body is null, so only the caption is shown there.
          trayIcon.displayMessage(strings.getString("RENNOREN_SERVER_HAS_STARTED"),
                  (RennoRenApp.isMac() ? null : strings.getString("RIGHT-CLICK_ON_THE_ICON_FOR_MORE_OPTIONS")),
                  TrayIcon.MessageType.INFO);
        }
      }
    });
  }

  /**
   * Each click opens a new user management window centered on the screen.
   */
  private void showUserManagement() {
    UserManagementWindow userManagement = new UserManagementWindow();
    userManagement.setLocationRelativeTo(null);
    userManagement.setVisible(true);
  }

  private void showAbout() {
    // The about box shows the version reported by the app stored in install.
    AboutDialog aboutBox = new AboutDialog(null, app.getVersion());

    aboutBox.setLocationRelativeTo(null);
    aboutBox.setVisible(true);
  }

  private void showSettings() {
    // The settings window receives the app instance, so it can act on the running application.
    SettingsWindow settingsWindow = new SettingsWindow(app);

    settingsWindow.setLocationRelativeTo(null);
    settingsWindow.setVisible(true);
  }

}
