/*
 * Starts the uninstaller by setting two system properties, then passing a fixed class name, mode,
 * identifier, a property table and the caller's arguments to UnixLauncher.start.
 */
package install4j;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

/**
 * Provides a main method to launch the uninstaller.
 */
public final class Uninstaller3523863124 {

    /**
     * Private constructor to prevent instantiation
     */
    private Uninstaller3523863124() {
    }

    public static void main(String[] args) {
        // These are set before start is called, so anything that reads them during start already
        // sees the values.
        System.setProperty("install4j.launcherId", "uninstaller");
        System.setProperty("install4j.swt", "false");
        // The command-line arguments are passed through unchanged.
        UnixLauncher.start("com.install4j.runtime.installer.Uninstaller", "launch", "64d41994", getProperties(), args);
    }

    /**
     * Returns the properties passed to the launcher.
     */
    private static Properties getProperties() {
        // A new table is built on every call, and every value is a string; executablePath is a
        // relative path inside the .install4j directory.
        Properties properties = new Properties();
        properties.setProperty("10005", "1");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "0");
        properties.setProperty("164", "1");
        properties.setProperty("169", "0");
        properties.setProperty("executablePath", ".install4j/JMap Pro Launcher Uninstaller");
        return properties;
    }
}
