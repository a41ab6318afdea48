package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Lends out the metadata of disk safes: openDiskSafe borrows the one shared instance of a disk safe folder,
 * returnDiskSafe gives it back. A disk safe is in use while it is borrowed (by a task or a download).
 */
public class DiskSafeManager {

    private static final DiskSafeManager instance = new DiskSafeManager();

    private static class Loan {
        DiskSafeMetaData metaData;
        int borrowers;
    }

    private final Map<String, Loan> loans = new HashMap<String, Loan>();

    private DiskSafeManager() {
    }

    public static DiskSafeManager getInstance() {
        return instance;
    }

    private static String key(File diskSafeFile) {
        try {
            return diskSafeFile.getCanonicalPath();
        } catch (IOException e) {
            return diskSafeFile.getAbsolutePath();
        }
    }

    /**
     * Borrows the metadata of the disk safe in the given folder; give it back with returnDiskSafe.
     *
     * @throws MetaDataException when there is no readable disk safe there, or it is closed
     */
    public synchronized DiskSafeMetaData openDiskSafe(File diskSafeFile) throws MetaDataException {
        Loan loan = loans.get(key(diskSafeFile));
        if (loan == null) {
            loan = new Loan();
            loan.metaData = DiskSafeMetaData.load(diskSafeFile);
            loans.put(key(diskSafeFile), loan);
        }
        if (!loan.metaData.isOpen()) {
            throw new MetaDataException("Errors.UI.disk-safe-is-closed", new Serializable[] { diskSafeFile.getPath() });
        }
        loan.borrowers++;
        return loan.metaData;
    }

    /** Gives back metadata borrowed with openDiskSafe. */
    public synchronized void returnDiskSafe(File diskSafeFile, DiskSafeMetaData metaData) {
        Loan loan = loans.get(key(diskSafeFile));
        if (loan != null && loan.metaData == metaData && loan.borrowers > 0) {
            loan.borrowers--;
        }
    }

    /** True while the disk safe in the folder is borrowed. */
    public synchronized boolean isInUse(File diskSafeFile) {
        Loan loan = loans.get(key(diskSafeFile));
        return loan != null && loan.borrowers > 0;
    }

    /**
     * Reads the metadata of a disk safe whether it is open or closed, without borrowing it (for changing its
     * settings or open state; the caller saves it).
     */
    public synchronized DiskSafeMetaData getMetaData(File diskSafeFile) throws MetaDataException {
        Loan loan = loans.get(key(diskSafeFile));
        if (loan == null) {
            loan = new Loan();
            loan.metaData = DiskSafeMetaData.load(diskSafeFile);
            loans.put(key(diskSafeFile), loan);
        }
        return loan.metaData;
    }

    /** Forgets the shared metadata of a folder that is not in use (after a delete or remove). */
    public synchronized void forget(File diskSafeFile) {
        Loan loan = loans.get(key(diskSafeFile));
        if (loan != null && loan.borrowers == 0) {
            loans.remove(key(diskSafeFile));
        }
    }
}
