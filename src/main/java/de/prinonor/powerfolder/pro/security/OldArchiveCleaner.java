/*
 * Runs an archive cleanup only when this computer's nick is in a fixed list, and then only on the
 * first local folder whose localized name is in a second fixed list. cleanupArchives checks the
 * nick, looks up the folder, builds a fixed cutoff date, and passes it to the folder's file
 * archiver and to the folder database maintenance. If either check fails, nothing is done.
 */
package de.prinonor.powerfolder.pro.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;

import java.util.Calendar;
import java.util.Date;

/**
 * Cleans up old archive files of a listed folder, but only on listed
 * computers.
 */
public class OldArchiveCleaner extends PFComponent {
    /**
     * Matched case-insensitively against each folder's localized name.
     */
    private static String[] folderNames = new String[]{
        "Daten-Example-28.02.2017", "DOKU_Kunden_Mustermann", "IZ IT-Strategie",
        "Vermietungen", "SampleCorp", "Datensicherung Warenwirtschaft"
    };
    /**
     * Matched case-insensitively against the nick of the local member.
     */
    private static String[] nicks = new String[]{
        "station-kasse","sr105","sr004","nb-jw", "nb06", "dlip-sm-ws007", "wpc-r2942374", "user-pc"
    };

    public OldArchiveCleaner(Controller controller) {
        super(controller);
    }

    public void cleanupArchives() {
        if (!isNickListed()) {
            return;
        }
        Folder folder = findFolderToClean();
        if (folder == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the exact cutoff instant depends on
        // where the program runs.
        cal.set(2017, Calendar.APRIL, 31, 0, 0, 0);
        Date minDate = cal.getTime();
        folder.getFileArchiver().cleanupOldArchiveFiles(minDate);
        // Passes the same cutoff, in milliseconds, to the database maintenance.
        folder.maintainFolderDB(minDate.getTime());
    }

    private boolean isNickListed() {
        for (String nick : nicks) {
            if (nick.equalsIgnoreCase(getMySelf().getNick())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns only the first match in repository order, so any other listed folder is left
     * untouched.
     */
    private Folder findFolderToClean() {
        for (Folder folder : getController().getFolderRepository()
                .getFolders()) {
            if (isFolderListed(folder)) {
                return folder;
            }
        }
        return null;
    }

    private boolean isFolderListed(Folder folder) {
        for (String name : folderNames) {
            if (name.equalsIgnoreCase(folder.getLocalizedName())) {
                return true;
            }
        }
        return false;
    }
}
