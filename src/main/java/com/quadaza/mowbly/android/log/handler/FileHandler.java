/*
 * Log handler that writes to a file by opening a FileOutputStream and giving it to the
 * StreamHandler writer. The constructor opens the file at once, appending by default, and getFile
 * retries the open once after creating missing parent directories.
 */
package com.quadaza.mowbly.android.log.handler;

import com.quadaza.mowbly.log.handler.StreamHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileHandler extends StreamHandler {
	/**
	 * Kept so subclasses can reopen the same file later; both are set before setFile runs.
	 */
	protected boolean append = true;
	protected String filename;
	
	public FileHandler(String filename, boolean append) throws FileNotFoundException {
		super();
		this.filename = filename;
		this.append = append;
		setFile(filename, append);
	}
	
	public FileHandler(String filename) throws FileNotFoundException {
		this(filename,true);
	}
	
	public FileOutputStream getFile(String fn, boolean append) throws FileNotFoundException{
		 FileOutputStream fileout;
	     try { 
	    	 fileout = new FileOutputStream(fn,append);
	     }catch (FileNotFoundException ex) {
	         //try to create the parent directories
	    	 String parentName = new File(fn).getParent(); 
	         // A bare file name has no parent directory to create, so the original error is
	         // rethrown.
	         if (parentName == null) {
	             // we are not being silent here
	             throw ex;
	         } 
	         File parentDir = new File(parentName); 
	         // If the parent already exists, the failure has another cause and there is no retry;
	         // the same holds when mkdirs fails.
	         if (parentDir.exists() || !parentDir.mkdirs()){
	             //we are not being silent here
	             throw ex;
	         } 
	         // Second attempt after the directories were created; a failure here propagates to the
	         // caller.
	         fileout = new FileOutputStream(fn, append);
	     } 
	     return fileout;
	  } 
	 
	public void setFile(String fileName, boolean append) throws FileNotFoundException {
		FileOutputStream ostream = getFile(fileName,append);
		setWriter(ostream);
	}
	
	public void shutdown() {
		super.shutdown();
	}
}
