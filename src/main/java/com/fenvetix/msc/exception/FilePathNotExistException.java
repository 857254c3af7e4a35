/*
 * Checked exception with the four usual constructors, each handing its message and cause unchanged
 * to Exception, so callers must catch or declare it.
 */
package com.fenvetix.msc.exception;

public class FilePathNotExistException extends Exception {
    
    private static final long serialVersionUID = 887930876528431931L;

    public FilePathNotExistException(){
        super();
    }
    
    public FilePathNotExistException(String msg){
        super(msg);
    }
    
    public FilePathNotExistException(String msg, Throwable cause){
        super(msg,cause);
    }
    
    public FilePathNotExistException(Throwable cause){
        super(cause);
    }

}
