package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

import org.hibernate.Hibernate;

/**
 * A file restore run, with the outcome of each restored file (saved when the context is merged;
 * read them with TaskFacade, paged).
 */
@Entity
@DiscriminatorValue("RestoreFiles")
public class RestoreFilesTaskExecutionContext extends TaskExecutionContext {
    private static final long serialVersionUID = 1L;

    @OneToMany(mappedBy = "taskExecutionContext", cascade = CascadeType.ALL)
    private Collection<RestoredFile> restoredFiles = new ArrayList<RestoredFile>();

    public RestoreFilesTaskExecutionContext() {
    }

    /** Records the outcome of one file; it is saved with the next merge. */
    public synchronized void addRestoredFile(RestoredFile file) {
        if (!Hibernate.isInitialized(restoredFiles)) {
            restoredFiles = new ArrayList<RestoredFile>();
        }
        restoredFiles.add(file);
    }
}
