/*
 * Checked exception that only forwards an optional message and cause to Exception, adding no
 * fields beyond its serial version.
 */
package com.fenvetix.msc.exception;

public class NoTopicsException extends Exception{

    private static final long serialVersionUID = -8646554071530815881L;
    
    
    public NoTopicsException(){
        super();
    }
    
    public NoTopicsException(String msg){
        super(msg);
    }
    
    public NoTopicsException(String msg,Throwable cause){
        super(msg,cause);
    }
    
    public NoTopicsException(Throwable cause){
        super(cause);
    }

}
