/*
 * File handler that rolls its log over once it reaches a size limit, keeping numbered backups. A
 * CountingQuietWriter counts the bytes written; handle checks that count after each event and
 * calls rotate, which shifts filename.1 through filename.N up by one, renames the live file to
 * filename.1 and reopens it empty.
 */
package com.quadaza.mowbly.android.log.handler;

import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.helpers.CountingQuietWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;

public class RotatingFileHandler extends FileHandler {
	/**
	 * Defaults are 10 MiB (10,485,760 bytes) and one backup file.
	 */
	protected long maxFileSize = 10 * 1024 * 1024;
	protected int maxBackupFiles = 1;
	/**
	 * Defers rotation after a failed rollover; reset to 0 only once the file has been reopened
	 * empty.
	 */
	private long nextRollover = 0;
	
	public RotatingFileHandler(String filename, boolean append)
			throws FileNotFoundException {
		super(filename, append);
		setFile(filename,append);
	}
	public RotatingFileHandler(String filename) throws FileNotFoundException {
		this(filename,true);
	}
	public long getMaxFileSize() {
		return maxFileSize;
	}
	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}
	public int getMaxBackupFiles() {
		return maxBackupFiles;
	}
	public void setMaxBackupFiles(int maxBackupFiles) {
		this.maxBackupFiles = maxBackupFiles;
	}
	

	@Override
	public void setFile(String file, boolean append) throws FileNotFoundException{
		FileOutputStream outStream = getFile(file,append);
		Writer w = getWriter(outStream);
		setWriter(new CountingQuietWriter(w));
		// When appending, the counter starts at the existing file length, so the size limit covers
		// earlier content too.
		if (append) {
			 File f = new File(file);
			 ((CountingQuietWriter) writer).setCount(f.length());        
	    }
	}
	
	 /**
	   * Rollover the current file to a new file.
	   */
	  private void rotate() {
	    if(writer != null) {
	      // If rotation later fails, the next try waits for another maxFileSize bytes: a count of
	      // 10 MiB gives nextRollover 20 MiB.
	      nextRollover = ((CountingQuietWriter)writer).getCount() + maxFileSize;
	      writer.close();
	    }
	    File target;
	    File file;

	    boolean renameSucceeded = true;
	    // if maxBackups <= 0, then there is no file renaming to be done.
	    if(maxBackupFiles > 0) {
	      // Delete the oldest file.
	      file = new File(filename + '.' + maxBackupFiles);
	      // The oldest backup is deleted first to free its name; a failed delete stops all further
	      // renaming.
	      if (file.exists())
		renameSucceeded = file.delete();

	      // Map {(maxBackupFiles - 1), ..., 2, 1} to {maxBackupFiles, ..., 3, 2}
	      for (int i = maxBackupFiles - 1; i >= 1 && renameSucceeded; i--) {
		// With maxBackupFiles 3, app.log.2 becomes app.log.3, then app.log.1 becomes app.log.2.
		file = new File(filename + "." + i);
		if (file.exists()) {
		  target = new File(filename + '.' + (i + 1));
		  renameSucceeded = file.renameTo(target);
		}
	      }
	      // The live file is moved to filename.1 only when every earlier shift worked.
	      if(renameSucceeded) {
		// Rename fileName to fileName.1
		target = new File(filename + "." + 1);	    
	    file = new File(filename);    
	    if (file.exists())
		  renameSucceeded = file.renameTo(target);
	      }

	      // On failure the file is reopened for append, so logging continues into the same file.
	      if(!renameSucceeded) {
		// Rotation failed, keep appending to the current file
		  try {
		    setFile(filename, true);
		  } 
		  catch (IOException e) {
		  
		    // An interrupted I/O error restores the thread's interrupt flag instead of losing it.
		    if(e instanceof InterruptedIOException) {
		      Thread.currentThread().interrupt();
		    }
		  }
	      }
	    }
	    
	    // Also reached when maxBackupFiles is 0 or less; the live file is then truncated with no
	    // backup kept.
	    if(renameSucceeded) {
	      try {
		setFile(filename, false);
		// Clearing the threshold lets the next rotation happen as soon as the new file reaches
		// maxFileSize.
		nextRollover = 0;
      } 
	      catch (IOException e) {
		if(e instanceof InterruptedIOException) {
		  Thread.currentThread().interrupt();
	        }
      }  
      }
	    
      }

	 @Override
	  public void handle(LogEvent event) {
	    super.handle(event);
	    if(writer != null) {
	      long size = ((CountingQuietWriter)writer).getCount();
	      // Rotation needs the size limit reached and, after a failed rollover, the deferred
	      // threshold passed too.
	      if(size >= maxFileSize && size >= nextRollover) 
		rotate();
	    }
	  }
}
