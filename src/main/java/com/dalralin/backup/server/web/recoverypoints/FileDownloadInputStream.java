/*
 * Streams the content of one file from a recovery point inside a disk safe. The constructor only
 * stores the disk safe pointer, recovery point ID and path. The first call to any read overload
 * opens the disk safe, the recovery point and the file's block data, and each read then delegates
 * to that block stream. close releases the recovery point and hands the disk safe back to the
 * manager, but only after a read has opened them.
 */
package com.dalralin.backup.server.web.recoverypoints;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

public class FileDownloadInputStream extends InputStream {
	protected DiskSafePointer dsp;
	protected Long rpID;
	protected String fullPath;
	
	protected transient BlockPointerInputStream bpis;
	protected transient DiskSafeMetaData dsmd;
	protected transient RecoveryPoint rp;
	protected transient boolean open;
	
	private FileDownloadInputStream(){
	}

	public FileDownloadInputStream(DiskSafePointer dsp, Long rpID, String fullPath) throws MetaDataException{
		this();
		this.dsp = dsp;
		this.rpID = rpID;
		this.fullPath = fullPath;
	}

	public DiskSafePointer getDiskSafePointer() {
		return dsp;
	}

	public void setDiskSafePointer(DiskSafePointer dsp) {
		this.dsp = dsp;
	}

	public Long getRecoveryPointID() {
		return rpID;
	}

	public void setRecoveryPointID(Long rpID) {
		this.rpID = rpID;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	@Override
	public int read() throws IOException {
		// open is set only after openBlockPointerInputStream returns. If opening fails with
		// MetaDataException, it is rethrown as IOException and the next read tries to open again.
		if (!open){
			try{
				openBlockPointerInputStream();
			} catch(MetaDataException e){
				throw new IOException(e);
			}
			open = true;
		}
		return bpis.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		if (!open){
			try{
				openBlockPointerInputStream();
			} catch(MetaDataException e){
				throw new IOException(e);
			}
			open = true;
		}
		return bpis.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (!open){
			try{
				openBlockPointerInputStream();
			} catch(MetaDataException e){
				throw new IOException(e);
			}
			open = true;
		}
		return bpis.read(b , off , len);
	}
	
	public boolean supportsRandomAccess() {
		return false;
	}
	
	// Opens the disk safe and recovery point lazily, on the first read
	protected void openBlockPointerInputStream() throws MetaDataException{
 		List<String> pathTokens = RecoveryPoint.tokenizePath(fullPath);
		DiskSafeManager dsm = DiskSafeManager.getInstance();
		// The disk safe obtained here must be handed back through returnDiskSafe, either in the
		// catch below or in close.
		dsmd = dsm.openDiskSafe(dsp.getDiskSafeFile());	
		try {
			rp = dsmd.openRecoveryPointForReading(rpID);
		
			FsObject fsObj = rp.openFSObject(pathTokens);
			// A path that resolves to anything other than a File, such as a directory, fails with
			// a message key that carries the path as its argument.
			if (!(fsObj instanceof File)){
				throw new MetaDataException("Errors.UI.path-is-not-a-file" , new Serializable[]{fullPath});
			}
			File file = (File)fsObj;
			bpis = file.getData();
		} catch (MetaDataException e) {
			// not opened: release what was, as close() only releases an opened stream
			if (rp != null) {
				rp.close();
				rp = null;
			}
			dsm.returnDiskSafe(dsp.getDiskSafeFile(), dsmd);
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		// Without an earlier successful read nothing was acquired, so close does nothing beyond
		// the superclass. open is cleared so that a second close does not release again.
		if (open){
			rp.close();
			DiskSafeManager.getInstance().returnDiskSafe(dsp.getDiskSafeFile(), dsmd);
			open = false;
		}
	}
}
