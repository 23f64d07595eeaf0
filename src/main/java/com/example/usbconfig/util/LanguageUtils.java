/*
 * Keeps the application's current locale and message bundle in static fields, saves the chosen
 * language to a properties file under the user's home directory, and notifies registered listeners
 * after each switch. The static block runs first: it works out the config paths, reads the saved
 * locale (en_US if there is none) and loads the bundle, so getResourceBundle is ready before any
 * other call. Both switch methods follow the same order (set locale, reload bundle, save, notify),
 * so listeners already see the new bundle when they run. init repeats the startup load from disk
 * without notifying anyone.
 */
package com.example.usbconfig.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class LanguageUtils {

    private static final String CONFIG_DIR;
    private static final String CONFIG_FILE;
    private static Locale locale;
    private static ResourceBundle bundle;
    private static List<LanguageListener> listeners;

    public interface LanguageListener {
        void onLanguageChange();
    }

    static {


        String homeDir = System.getProperty("user.home");
        // 如果 homeDir 为空（极少数情况），get默认值
        if (homeDir == null || homeDir.isEmpty()) {
            // Falls back to the working directory, and to "." if that property is missing too.
            homeDir = System.getProperty("user.dir", ".");
        }

        CONFIG_DIR = homeDir + "/.config-soft";
        CONFIG_FILE = CONFIG_DIR + "/language.properties";

        // 启动时加载用户设置
        locale = loadSavedLocaleOrDefault();
        listeners = new ArrayList<>();
        loadResourceBundle();
    }

    /**
     * 切换语言（中 <-> 英）
     */
    public static void switchLanguage() {
        // This is a two-way toggle: any locale that isn't English, Russian included, becomes
        // English.
        if (locale.getLanguage().equals("en")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            locale = Locale.ENGLISH;
        }
        loadResourceBundle();
        saveLocale();
        notifyListeners();
    }

    /**
     * 加载资源包（根据当前locale）
     */
    private static void loadResourceBundle() {
        try {
            // 加载基本语言包
            bundle = ResourceBundle.getBundle("messages", locale);
            // 设置默认locale
            Locale.setDefault(Locale.US);
        } catch (MissingResourceException e) {
            System.err.println("Could not load resource bundle: " + e.getMessage());
            throw e;
        }
    }

    public static ResourceBundle getResourceBundle() {
        return bundle;
    }

    public static Locale getCurrentLocale() {
        return locale;
    }

    public static void addLanguageListener(LanguageListener listener) {
        listeners.add(listener);
    }

    private static void notifyListeners() {
        // Listeners run on the calling thread in the order they were registered; they cannot be
        // removed, because the class has no way to remove one.
        for (LanguageListener l : listeners) {
            l.onLanguageChange();
        }
    }

    public static void saveLocale() {
        Properties props = new Properties();
        props.setProperty("language", locale.getLanguage());
        props.setProperty("country", locale.getCountry());

        try {
            File dir = new File(CONFIG_DIR);
            if (!dir.exists()) {
                // If the directory can't be created, opening the file below throws an IOException,
                // which is printed, and the setting is not saved.
                dir.mkdirs(); // 创建目录
            }

            try (OutputStream out = new FileOutputStream(CONFIG_FILE)) {
                props.store(out, "User language setting");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Locale loadSavedLocaleOrDefault() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(CONFIG_FILE)) {
            props.load(in);
            // A file that exists but lacks a key falls back to "en" or "US" for that key.
            String lang = props.getProperty("language", "en");
            String country = props.getProperty("country", "US");
            return new Locale(lang, country);
        } catch (IOException e) {
            // 文件不存在或读取失败，返回默认英文
            return new Locale("en", "US");
        }
    }

    public static void init() {
        // 在程序启动时初始化语言（会读取保存的语言）
        locale = loadSavedLocaleOrDefault();
        loadResourceBundle();
    }

    public static void switchLanguage(String code) {
        // Any unknown code falls through to English, and a null code throws NullPointerException.
        switch(code) {
            case "zh":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "ru":
                locale = new Locale("ru", "RU");
                break;
            case "en":
            default:
                locale = Locale.ENGLISH;
                break;
        }
        loadResourceBundle();
        saveLocale();
        notifyListeners();
    }
}
