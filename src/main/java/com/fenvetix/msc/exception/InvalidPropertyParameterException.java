/*
 * Checked exception offering empty, message, cause and message-with-cause constructors, all
 * delegating to Exception; any method throwing it must declare or catch it.
 */
package com.fenvetix.msc.exception;

public class InvalidPropertyParameterException extends Exception {

    private static final long serialVersionUID = 3025509695258208746L;

    public InvalidPropertyParameterException(){
        super();
    }
    
    public InvalidPropertyParameterException(String msg){
        super(msg);
    }
    
    public InvalidPropertyParameterException(String msg,Throwable cause){
        super(msg,cause);
    }
    
    public InvalidPropertyParameterException(Throwable cause){
        super(cause);
    }
}
