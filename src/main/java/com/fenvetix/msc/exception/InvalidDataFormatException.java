/*
 * Checked exception with the four usual Throwable constructors. The consumer group test shows that
 * a callback throwing it is called once, and its message is neither retried nor spilled.
 */
package com.fenvetix.msc.exception;

public class InvalidDataFormatException extends Exception {

    private static final long serialVersionUID = -2417718405732384415L;

    public InvalidDataFormatException(){
        super();
    }
    
    public InvalidDataFormatException(String msg){
        super(msg);
    }
    
    public InvalidDataFormatException(String msg,Throwable cause){
        super(msg,cause);
    }
    
    public InvalidDataFormatException(Throwable cause){
        super(cause);
    }
}
