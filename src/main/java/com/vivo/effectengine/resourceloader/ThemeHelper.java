/*
 * Reads the current theme's description XML from a fixed system path and keeps its title, resource
 * id and package id in one shared instance, along with a list of lock-screen type tags and two
 * timing values. loadThemeName drives the work: it resets the type list, calls
 * getThemeManifestRoot to parse the file, and copies the text of matching top-level elements into
 * fields that the getters then return. View loaders add type tags through updateLockScreenType,
 * and getLockScreenType reports them as one string. The last apply time is stored through
 * EngineUtils under a fixed key, while the last show time lives only in memory.
 */
package com.vivo.effectengine.resourceloader;

import util.EffectEngineLog;
import util.EngineUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ThemeHelper {
    protected static final String KEY_LAST_APPLY_TIME = "last_apply_time";
    private static final String TAG = "ThemeHelper";
    protected static final String THEMT_NAME_TITLE = "titles";
    protected static final String THEME_DIR = "/data/bbkcore/theme/description.xml";
    protected static final String THEME_PACKAGE_ID = "uid";
    protected static final String THEME_RESOURCE_ID = "id";
    /**
     * Volatile so that the instance built in getInstance is visible to other threads once it is
     * published.
     */
    private static volatile ThemeHelper sInstance;
    private long mLastShowTime;
    /**
     * Lock-screen type tags reported since the last reload; clearReportData seeds it with "normal"
     * and updateLockScreenType appends new tags without duplicates.
     */
    private ArrayList<String> mLockScreenTypes = new ArrayList<>();
    private String mThemeName;
    private String mThemePackageId;
    private String mThemeResId;

    private ThemeHelper() {
    }

    private void clearReportData() {
        // Clearing before adding leaves "normal" as the first and only entry after each reload.
        this.mLockScreenTypes.clear();
        this.mLockScreenTypes.add("normal");
    }

    /**
     * Returns the one shared instance, creating it on the first call while holding the class lock.
     */
    public static synchronized ThemeHelper getInstance() {
        ThemeHelper themeHelper;
        synchronized (ThemeHelper.class) {
            if (sInstance == null) {
                synchronized (ThemeHelper.class) {
                    if (sInstance == null) {
                        sInstance = new ThemeHelper();
                    }
                }
            }
            themeHelper = sInstance;
        }
        return themeHelper;
    }

    /**
     * The str argument is passed through to EngineUtils together with the fixed key, and
     * EngineUtils decides what it selects.
     */
    public long getLastApplyTime(String str) {
        return EngineUtils.getLongValue(KEY_LAST_APPLY_TIME, str);
    }

    public long getLastShowTime() {
        return this.mLastShowTime;
    }

    public String getLockScreenType() {
        // ArrayList.toString renders the tags in insertion order, for example "[normal,
        // particle_hand]".
        return this.mLockScreenTypes.toString();
    }

    /**
     * Parses the description file and returns its document element, or null when parsing fails. A
     * missing file throws FileNotFoundException to the caller because the stream is opened before
     * the try. Once the stream is open, it is closed on every path.
     */
    public Element getThemeManifestRoot() throws FileNotFoundException {
        InputStream inputStream = new FileInputStream(THEME_DIR);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the parser does not support these features and resolves no external entities
            }
            return factory.newDocumentBuilder().parse(inputStream).getDocumentElement();
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getThemeManifestRoot fail! " + e.toString());
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                EffectEngineLog.logDebug(TAG, " " + e.toString());
            }
        }
    }

    public String getThemeName() {
        return this.mThemeName;
    }

    public String getThemePackageId() {
        return this.mThemePackageId;
    }

    public String getThemeResId() {
        return this.mThemeResId;
    }

    public void loadThemeName() {
        try {
            clearReportData();
            // Only direct children of the root are examined. Any exception here, including one
            // from a null root, is logged below, and fields already read keep their values.
            NodeList childNodes = getThemeManifestRoot().getChildNodes();
            int length = childNodes.getLength();
            for (int i = 0; i < length; i++) {
                Node item = childNodes.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    String message;
                    // Element names must match exactly; any other element takes the default branch
                    // and continues, which skips the log line.
                    switch (item.getNodeName()) {
                        case THEMT_NAME_TITLE:
                            this.mThemeName = item.getTextContent();
                            message = "get Resource from theme !!!: " + this.mThemeName;
                            break;
                        case THEME_RESOURCE_ID:
                            this.mThemeResId = item.getTextContent();
                            message = "get ResourceId: " + this.mThemeResId;
                            break;
                        case THEME_PACKAGE_ID:
                            this.mThemePackageId = item.getTextContent();
                            message = "get PackageId: " + this.mThemePackageId;
                            break;
                        default:
                            continue;
                    }
                    EffectEngineLog.logInfo(TAG, message);
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "getThemeName fail! " + e.toString());
        }
    }

    public void setLastShowTime(long time) {
        this.mLastShowTime = time;
    }

    public void updateApplyTime(long time, String str) {
        EngineUtils.saveLong(KEY_LAST_APPLY_TIME, time, str);
    }

    /**
     * Adds each tag only once, so repeated loads of the same view do not duplicate it before the
     * next clearReportData.
     */
    public void updateLockScreenType(String str) {
        if (!this.mLockScreenTypes.contains(str)) {
            this.mLockScreenTypes.add(str);
        }
    }
}
