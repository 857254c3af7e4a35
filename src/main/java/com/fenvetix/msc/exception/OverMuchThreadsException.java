/*
 * Checked exception whose four constructors hand an optional message and cause to Exception; it
 * holds no state of its own beyond the serial version.
 */
package com.fenvetix.msc.exception;

public class OverMuchThreadsException extends Exception{


    private static final long serialVersionUID = -3735749895549352638L;
    

    public OverMuchThreadsException(){
        super();
    }
    
    public OverMuchThreadsException(String msg){
        super(msg);
    }
    
    public OverMuchThreadsException(String msg,Throwable cause){
        super(msg,cause);
    }
    
    public OverMuchThreadsException(Throwable cause){
        super(cause);
    }


}
